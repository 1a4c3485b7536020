package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

/**
 * The host's part of the positioning jobs (the LE radio and its beacons, the visitor's place on
 * the server) and a way to run the tour's screens: their audio progress updater reposts itself at
 * once, as on a device, and the loading screens animate without end, so the main looper is never
 * idle there. These tests therefore never idle it: tasks run a bounded number at a time while the
 * clock moves on, and screens are opened without the idling step of becoming visible.
 */
abstract class OnSite extends AppTest {

	@Before
	public void framesFollowTheClock() {
		ShadowChoreographer.setPaused(true);
	}

	/** Lets the given time pass on the clock. */
	static void pass(long ms) {
		long until = SystemClock.uptimeMillis() + ms;
		pump(() -> SystemClock.uptimeMillis() >= until, ms + " ms");
	}

	/** Waits for the screen that the given one starts next. */
	static Intent nextScreen(Activity from, String what) {
		Intent[] next = new Intent[1];
		pump(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, what);
		return next[0];
	}

	/** Opens the screen that the given one starts next, as the system does: the old one pauses, the new one comes up, a finished old one goes. */
	static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> type, String what) {
		Intent next = nextScreen(from.get(), what);
		assertEquals(type.getName(), next.getComponent().getClassName());
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(type, next).create().start().postCreate(null).resume();
		if (from.get().isFinishing())
			from.stop().destroy();
		return to;
	}

	/** Home's start tile, then the door's way in: the tour at its first room. */
	static ActivityController<NavigationActivity> openTour(ActivityController<HomeActivity> home) {
		press(home.get().findViewById(R.id.img_start));
		ActivityController<DoorActivity> door = open(home, DoorActivity.class, "the door");
		press(door.get().findViewById(R.id.img_right));
		ActivityController<NavigationActivity> tour = open(door, NavigationActivity.class, "the tour");
		AutoTourTest.showsRoom(tour.get(), "青铜鼎");
		return tour;
	}

	/** The room's map button, and yes to its notice. */
	static void mapButton(NavigationActivity tour) {
		press(AutoTourTest.currentRoom(tour).findViewById(R.id.mapRoomBtn));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(notice);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A device with Bluetooth LE, switched on. */
	static void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	/** Every running LE scan sees the museum beacon with this minor (its iBeacon frame, tx power -59). */
	static void beacon(int minor, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		byte[] record = { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15,
				(byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2, 0x4F, (byte) 0xB1,
				(byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, (byte) minor,
				0x27, 0x11, (byte) (minor >> 8), (byte) minor, (byte) -59 };
		String mac = String.format("00:11:22:33:44:%02X", minor);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
			cb.onLeScan(adapter.getRemoteDevice(mac), rssi, record);
	}

	/** Waits for a scan, then lets it see the beacon. */
	static void seen(int minor) {
		pump(OnSite::scanning, "a scan");
		beacon(minor, -60);
	}

	/** Where the museum's location system places this visitor (the stand-in's setpos). */
	static void serverPlaces(String placeid) {
		String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("token", "");
		try (InputStream in = new URL(TessServer.startShared() + "/tess/api/ips.php?setpos&token=" + token
				+ "&placeid=" + placeid).openStream()) {
			while (in.read() != -1)
				;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
