package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ixmeria.museum.belmerix.net.cn.R;

public class AutoTourTest extends OnSite {

	/** The room view of the tour's current page (null while the pages are not built). */
	static View currentRoom(Activity a) {
		ViewPager pager = a.findViewById(R.id.myPager);
		if (pager.getAdapter() == null)
			return null;
		try {
			// the tour's three room views take the pages in turn: page n is view n % 3
			Field views = a.getClass().getDeclaredField("mListViews");
			views.setAccessible(true);
			List<?> list = (List<?>) views.get(null);
			return (View) list.get(pager.getCurrentItem() % list.size());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String roomTitle(Activity a) {
		View room = currentRoom(a);
		return room == null ? "" : ((TextView) room.findViewById(R.id.tvRoomTitle)).getText().toString();
	}

	/** Waits until the tour shows the room with this title. */
	static void showsRoom(Activity a, String title) {
		pump(() -> title.equals(roomTitle(a)), "the room " + title);
	}

	@Test
	public void autoTourFollowsTheBeaconsAndTheServerUntilLeft() {
		bluetoothOn();
		ActivityController<HomeActivity> home = startApp();
		// the visitor turned the auto tour on before
		PreferenceManager.getDefaultSharedPreferences(home.get()).edit().putBoolean("auto", true).commit();
		press(home.get().findViewById(R.id.img_start));
		ActivityController<DoorActivity> door = open(home, DoorActivity.class, "the door");
		press(door.get().findViewById(R.id.img_right));
		ActivityController<NavigationLoadingActivity> loading = open(door, NavigationLoadingActivity.class, "the search");
		seen(3);
		ActivityController<NavigationActivity_ble> ble = open(loading, NavigationActivity_ble.class, "the tour");
		showsRoom(ble.get(), "陶瓷馆");

		// the room follows the beacons: another stop's beacon hands over to NavigationActivity2 and back
		seen(5);
		ActivityController<NavigationActivity2> two = open(ble, NavigationActivity2.class, "the next room");
		showsRoom(two.get(), "书画馆");
		seen(4);
		ble = open(two, NavigationActivity_ble.class, "the next room");
		NavigationActivity_ble room = ble.get();
		showsRoom(room, "青花瓷瓶");

		// and the server's position, once it stays there
		serverPlaces("131");
		showsRoom(room, "山水长卷");

		// leaving auto returns to the manual tour at that room
		press(room.findViewById(R.id.txt_auto_title));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityController<NavigationActivity> manual = open(ble, NavigationActivity.class, "the manual tour");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(room).getBoolean("auto", true));
		showsRoom(manual.get(), "山水长卷");
	}

	@Test
	public void autoTourLeftWithinFiveSecondsDoesNotScanWhileHidden() {
		bluetoothOn();
		ActivityController<HomeActivity> home = startApp();
		PreferenceManager.getDefaultSharedPreferences(home.get()).edit().putBoolean("auto", true).commit();
		for (Class<? extends Activity> type : List.of(NavigationActivity2.class, NavigationActivity_ble.class)) {
			ActivityController<? extends Activity> tour = Robolectric.buildActivity(type, new Intent(home.get(), type))
					.create().start().postCreate(null).resume();
			pass(1000);
			// the visitor leaves at once: no scan starts while the screen is hidden
			tour.pause().stop();
			pass(8000);
			assertFalse(type.getSimpleName(), scanning());
			tour.destroy();
		}
	}
}
