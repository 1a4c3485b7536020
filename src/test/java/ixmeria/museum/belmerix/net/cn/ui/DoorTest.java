/*
 * Drives the entrance screen that sits between Home and the tour, checking which picture it shows
 * and where its buttons lead. Each test starts the app at Home and sets the default preferences
 * ("auto", "count") before acting. It then follows the started intents by their target class
 * names. The door shows the enter picture when reached from Home and the exit picture when opened
 * with sign "left".
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static ixmeria.museum.belmerix.net.cn.ui.HomeTest.tap;
import static ixmeria.museum.belmerix.net.cn.ui.HomeTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;

public class DoorTest extends AppTest {

	private static boolean shows(DoorActivity door, int drawable) {
		// The casts assume the picture view holds a BitmapDrawable; sameAs then compares size,
		// config and every pixel with the raw resource decoded afresh.
		Bitmap shown = ((BitmapDrawable) ((ImageView) door.findViewById(R.id.img_pic)).getDrawable()).getBitmap();
		return shown.sameAs(BitmapFactory.decodeStream(door.getResources().openRawResource(drawable)));
	}

	private static SharedPreferences pre(HomeActivity home) {
		return PreferenceManager.getDefaultSharedPreferences(home.getApplicationContext());
	}

	@Test
	public void entranceFromHomeOpensTheTour() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_start));
		DoorActivity door = follow(home);
		assertTrue(shows(door, R.drawable.enter));
		assertFalse(shows(door, R.drawable.exit));

		assertEquals(NavigationActivity.class.getName(), target(tap(door, R.id.img_right)));
		// The right tap both starts the tour and finishes the door.
		assertTrue(door.isFinishing());
	}

	@Test
	public void entranceOpensTheLoadingScreenWhenTheAutoTourIsOn() {
		HomeActivity home = startApp().get();
		// commit writes synchronously, so the flag is stored before the door is opened.
		pre(home).edit().putBoolean("auto", true).commit();
		touch(home.findViewById(R.id.img_start));
		DoorActivity door = follow(home);
		assertEquals(NavigationLoadingActivity.class.getName(), target(tap(door, R.id.img_right)));
	}

	@Test
	public void exitShowsTheExitPictureAndHomeResetsTheTour() {
		HomeActivity home = startApp().get();
		// the tour's end, as the tour screen leaves it: the last room stored, the exit door opened
		pre(home).edit().putInt("count", 4).commit();
		// With a stored room, Home skips the door and goes straight to the tour.
		assertEquals(NavigationActivity.class.getName(), target(tap(home, R.id.img_start)));
		DoorActivity door = Robolectric.buildActivity(DoorActivity.class,
				new Intent(home, DoorActivity.class).putExtra("sign", "left")).setup().get();
		assertTrue(shows(door, R.drawable.exit));

		Intent back = tap(door, R.id.img_home);
		assertEquals(HomeActivity.class.getName(), target(back));
		assertTrue(door.isFinishing());
		// The default -1 tells a missing key apart from the 0 that the home tap must write.
		assertEquals(0, pre(home).getInt("count", -1));
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
		// A fresh Home built from the back intent sees the reset: its start leads to the door
		// again.
		assertEquals(DoorActivity.class.getName(), target(tap(again, R.id.img_start)));
	}
}
