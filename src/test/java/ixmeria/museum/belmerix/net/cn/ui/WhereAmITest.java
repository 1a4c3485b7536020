/*
 * Robolectric tests of the where-am-I screens reached from a tour room's map button. Helpers from
 * OnSite start the app, report beacon sightings through seen and let time pass with pass, and pump
 * waits for a condition. The loading search opens MyAddressAcvity once a beacon is seen, and a
 * beacon tied to another place switches between MyAddressAcvity and MyAddressAcvity3. The tests
 * also check that pausing stops the LE scan, that beacons with no place change nothing, and that a
 * destroyed screen leaves no callback pending on its handler.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ixmeria.museum.belmerix.net.cn.R;

public class WhereAmITest extends OnSite {

	/**
	 * The title must already be set when the screen opens. Both pictures are polled with pump
	 * instead, because they may be set only after the screen appears.
	 */
	private static void showsPlace(Activity a, String title) {
		assertEquals(title, ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		pump(() -> ((ImageView) a.findViewById(R.id.im1)).getDrawable() != null
				&& ((ImageView) a.findViewById(R.id.im2)).getDrawable() != null, "the floor map and the place");
	}

	@Test
	public void theRoomsMapButtonShowsWhereTheBeaconsPlaceTheVisitor() {
		bluetoothOn();
		ActivityController<NavigationActivity> tour = openTour(startApp());
		mapButton(tour.get());
		// The search screen is the one the map button started, so it opens only after bluetoothOn
		// and mapButton have run in that order.
		ActivityController<NavigationLoadingActivity> loading = open(tour, NavigationLoadingActivity.class, "the search");
		seen(3);
		ActivityController<MyAddressAcvity> here = open(loading, MyAddressAcvity.class, "where am I");
		showsPlace(here.get(), "陶瓷馆");

		// a beacon of another place moves the screen there, and back
		seen(6);
		ActivityController<MyAddressAcvity3> there = open(here, MyAddressAcvity3.class, "the other place");
		showsPlace(there.get(), "山水长卷");
		seen(3);
		showsPlace(open(there, MyAddressAcvity.class, "the first place").get(), "陶瓷馆");
	}

	@Test
	public void theSearchRestsWhileAwayAndBeaconsWithoutAPlaceLeaveThePlaceShown() {
		bluetoothOn();
		ActivityController<NavigationActivity> tour = openTour(startApp());
		mapButton(tour.get());
		ActivityController<NavigationLoadingActivity> loading = open(tour, NavigationLoadingActivity.class, "the search");
		// Waits until a scan is running, so the pause below has a scan to end.
		pump(OnSite::scanning, "a scan");
		// the visitor turns to another app for a while
		loading.pause();
		pass(5000);
		// Five seconds after pause, the loading screen's own mLeScanCallback must be absent from
		// the adapter's LE callbacks, which shows pausing unregistered it.
		assertFalse("a scan while away", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()
				.contains(loading.get().mLeScanCallback));
		loading.resume();
		seen(3);
		ActivityController<MyAddressAcvity> here = open(loading, MyAddressAcvity.class, "where am I");

		// a beacon that no place of the content has changes nothing, on either screen
		seen(9);
		pass(3000);
		// If the unknown beacon had closed or replaced the screen, it would be finishing three
		// seconds later.
		assertFalse(here.get().isFinishing());
		seen(6);
		ActivityController<MyAddressAcvity3> there = open(here, MyAddressAcvity3.class, "the other place");
		seen(9);
		pass(3000);
		assertFalse(there.get().isFinishing());
		showsPlace(there.get(), "山水长卷");
	}

	@Test
	public void leavingWhereAmIAtOnceLeavesNoSearchOrBlinkingBehind() {
		ActivityController<HomeActivity> home = startApp();
		for (Class<? extends Activity> type : Arrays.asList(MyAddressAcvity.class, MyAddressAcvity3.class, MyAddressAcvity2.class)) {
			Intent intent = new Intent(home.get(), type).putExtra("title", "陶瓷馆").putExtra("placeid", 102).putExtra("mapid", "1");
			// Each screen is built straight from an intent carrying a title, place id 102 and map
			// "1", with no beacon search before it.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create().start().resume();
			// The screen is torn down right after it resumes, before any posted work has had time
			// to run.
			screen.pause().stop().destroy();
			pass(10000);
			Handler handler = ReflectionHelpers.getField(screen.get(), "handler");
			// The screen itself is the Runnable it posts, so the cast needs every listed type to
			// implement Runnable. Ten seconds later the private handler, read by reflection, must
			// hold no post of it.
			assertFalse(type.getSimpleName(), handler.hasCallbacks((Runnable) screen.get()));
		}
	}
}
