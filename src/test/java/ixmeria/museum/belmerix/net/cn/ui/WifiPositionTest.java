/*
 * Robolectric tests for a device that reports no Bluetooth LE, where the server's position set by
 * serverPlaces guides the visitor. NavigationLoadingActivity2_COPY opens the tour at the stop the
 * server names. Started with a "pos" extra or from the map button under a faked old SDK, it opens
 * PositionActivity instead. On that map screen the title, the map and the visitor's picture follow
 * later server readings, and markers open exhibits. The map screen is always destroyed in a
 * finally block so its timer stops asking the server.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.R;

/** A device without Bluetooth LE: the server's Wi-Fi position (getpos) leads the visitor. */
public class WifiPositionTest extends OnSite {

	@Before
	public void noBluetoothLe() {
		// Runs before every test, so each screen under test sees a package manager without
		// FEATURE_BLUETOOTH_LE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
	}

	/** The Wi-Fi loading screen, as the tour opens it for a device without LE. */
	private static ActivityController<NavigationLoadingActivity2_COPY> search(ActivityController<?> from) {
		// setup carries the search screen through creation, start and resume in one call, the way
		// the tour would open it.
		return Robolectric.buildActivity(NavigationLoadingActivity2_COPY.class,
				new Intent(from.get(), NavigationLoadingActivity2_COPY.class)).setup();
	}

	@Test
	public void theTourOpensAtTheStopTheServerTells() {
		ActivityController<HomeActivity> home = startApp();
		// The server's answer is set before the search is built, and the tour is expected to open
		// at the room 青花瓷瓶.
		serverPlaces("121");
		ActivityController<NavigationActivity> tour = open(search(home), NavigationActivity.class, "the tour");
		AutoTourTest.showsRoom(tour.get(), "青花瓷瓶");
	}

	@Test
	public void theFirstStopIsFoundToo() {
		ActivityController<HomeActivity> home = startApp();
		serverPlaces("111");
		ActivityController<NavigationActivity> tour = open(search(home), NavigationActivity.class, "the tour");
		AutoTourTest.showsRoom(tour.get(), "青铜鼎");
	}

	@Test
	public void positionModeShowsTheMapWithTheVisitorRefreshedAndMarkersOpenExhibits() {
		ActivityController<NavigationActivity> tour = openTour(startApp());
		serverPlaces("102");
		// a device older than Android 4.3: the room's map button opens the Wi-Fi search for the map
		int sdk = Build.VERSION.SDK_INT;
		// 17 is below API 18, the level of Android 4.3, so the room's map button takes its pre-LE
		// path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			mapButton(tour.get());
			// The real SDK level is restored only after the search has started, since the button
			// may start it later. The finally block restores it even if pump gives up.
			pump(() -> shadowOf(tour.get()).peekNextStartedActivity() != null, "the search");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ActivityController<NavigationLoadingActivity2_COPY> search = open(tour, NavigationLoadingActivity2_COPY.class, "the search");
		ActivityController<PositionActivity> map = open(search, PositionActivity.class, "the map");
		try {
			PositionActivity p = map.get();
			TextView title = p.findViewById(R.id.title);
			assertEquals("陶瓷馆", title.getText().toString());
			assertNotNull(((ImageView) p.findViewById(R.id.imgView_map)).getDrawable());
			assertNotNull("the visitor's place", ((ImageView) p.findViewById(R.id.imgView_pos)).getDrawable());

			// a marker opens its exhibit
			AbsoluteLayout markers = p.findViewById(R.id.alMap);
			markers.getChildAt(2).performClick();
			Intent exhibit = shadowOf(p).getNextStartedActivity();
			assertEquals(ExhibitActivity.class.getName(), exhibit.getComponent().getClassName());
			// The exhibit's id must belong to map "1", which ties the clicked marker to the map on
			// screen.
			Cursor c = MyDatabase.db.rawQuery("select mapid from place where placeid = ?",
					new String[] { exhibit.getStringExtra("id") });
			c.moveToFirst();
			assertEquals("1", c.getString(0));
			c.close();

			// the position follows the server: once it has been read (the screen's hidden test line
			// shows each reading), the visitor moves
			TextView reading = p.findViewById(R.id.txt_text);
			// The first reading is waited for before the server's answer changes, so the move to
			// 山水长卷 can only come from a later reading.
			pump(() -> reading.getText().length() > 0, "the server's position");
			serverPlaces("131");
			pump(() -> "山水长卷".equals(title.getText().toString()), "the new position");
		} finally {
			// its timer would go on asking the server
			map.pause().stop().destroy();
		}
	}

	@Test
	public void aPlaceWithoutAPictureOfTheVisitorStillShowsAndTheMapFollowsOn() {
		ActivityController<HomeActivity> home = startApp();
		// the hall the server names has no picture of the visitor's place
		MyDatabase.db.execSQL("update place set imageid2 = null where placeid = 131");
		serverPlaces("131");
		// Unlike search, this intent carries "pos" set to "position", and with it the search opens
		// the map rather than the tour.
		ActivityController<NavigationLoadingActivity2_COPY> search = Robolectric.buildActivity(NavigationLoadingActivity2_COPY.class,
				new Intent(home.get(), NavigationLoadingActivity2_COPY.class).putExtra("pos", "position")).setup();
		ActivityController<PositionActivity> map = open(search, PositionActivity.class, "the map");
		try {
			TextView title = map.get().findViewById(R.id.title);
			assertEquals("山水长卷", title.getText().toString());
			TextView reading = map.get().findViewById(R.id.txt_text);
			// The server changes only after a reading, and the title must then follow to 陶瓷馆 even
			// though hall 131 has no picture of the visitor.
			pump(() -> reading.getText().length() > 0, "the server's position");
			serverPlaces("102");
			pump(() -> "陶瓷馆".equals(title.getText().toString()), "the new position");
		} finally {
			map.pause().stop().destroy();
		}
	}
}
