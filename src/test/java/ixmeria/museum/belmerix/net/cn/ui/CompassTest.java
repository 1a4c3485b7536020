/*
 * Tests the compass game: CompassActivity draws a CompassView, and turning the device shows the
 * hidden picture of a place row whose heading and tilt ranges hold. Orientation readings are fed
 * through a fake Robolectric sensor. Each reading is checked by drawing the view onto a canvas and
 * reading its description, and by the view's getCount, which is -1 when no row is in range.
 * Clicking the view then opens that exhibit. Other cases check that closing the compass stops its
 * dial threads. They also check that the room's button in the tour opens the game with its five
 * pictures on the SD card.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.compass.CompassView;

public class CompassTest extends AppTest {

	/**
	 * Registered anew in openCompass before each compass opens.
	 */
	private Sensor orientation;
	private CompassActivity compass;
	private CompassView view;

	/** The device's part: an orientation sensor that reports heading, tilt and rotation. */
	private void turn(float heading, float tilt) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// A TYPE_ORIENTATION event is sent as heading, tilt and a zero rotation, with the current
		// nanosecond time stamp.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { heading, tilt, 0 }).setTimestamp(System.nanoTime()).build());
	}

	/** What the screen shows after the turn: the view drawn, as the display would. */
	private String shownAfter(float heading, float tilt) {
		turn(heading, tilt);
		// The bitmap matches the view's size, so the drawing is not clipped.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		view.draw(canvas);
		// ShadowCanvas describes what was drawn; the tests look for picture names in it.
		return shadowOf(canvas).getDescription();
	}

	private void openCompass(android.app.Activity from, View button) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor has to exist before the button is touched, so CompassActivity can find it
		// when it starts.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		touch(button);
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, "the compass");
		compass = follow(from);
		// The CompassView is the first child of the fl container.
		view = (CompassView) ((ViewGroup) compass.findViewById(R.id.fl)).getChildAt(0);
	}

	@Test
	public void exhibitCompassShowsTheHiddenPictureInRangeAndOpensItsPlace() {
		ExhibitActivity exhibit = exhibitPage(1, 0); // the compass place, 121 under hall 102
		openCompass(exhibit, ReflectionHelpers.getField(exhibit, "img_compass"));
		// the dial is its picture scaled to the screen; the picture itself keeps its size
		int drawn = BitmapFactory.decodeStream(compass.getResources().openRawResource(R.drawable.pic1)).getWidth();
		// The dial bitmap bm1 is scaled, so its width differs from the raw resource's. The
		// BitmapCache copy checked next must keep the original width.
		assertTrue(((Bitmap) ReflectionHelpers.getField(view, "bm1")).getWidth() != drawn);
		assertEquals(drawn, BitmapCache.getInstance().getBitmap(R.drawable.pic1, compass).getWidth());

		String shown = shownAfter(45, 5);
		// Heading 45 and tilt 5 fall within 45 ± 30 and 0 ± 30, so row 122 is in range and its
		// picture 4001 is drawn.
		assertEquals(122, view.getCount());
		assertTrue(shown, shown.contains("4001"));

		view.performClick();
		Intent next = shadowOf(compass).peekNextStartedActivity();
		assertEquals(ExhibitActivity.class.getName(), next.getComponent().getClassName());
		// The click opens the exhibit whose id the view reported through getCount.
		assertEquals("122", next.getStringExtra("id"));
		ExhibitActivity target = follow(compass);
		android.database.Cursor c = MyDatabase.db.rawQuery("select chinese from translation where original = 'Tricolour Horse'", null);
		c.moveToFirst();
		// The title extra must be the Chinese translation of the place's original name.
		assertEquals(c.getString(0), target.getIntent().getStringExtra("title"));
		c.close();
	}

	@Test
	public void rangesHoldOnBothSidesOfNorthAndNeedTheTilt() {
		ExhibitActivity exhibit = exhibitPage(1, 0); // the compass place, 121 under hall 102
		openCompass(exhibit, ReflectionHelpers.getField(exhibit, "img_compass"));

		// the row 355 ± 10 crosses north
		assertTrue(shownAfter(350, 0).contains("4005"));
		// 355 ± 10 spans 345 to 5 across north, so 350 and 3 both select row 142, and 10 selects
		// nothing.
		assertEquals(142, view.getCount());
		assertTrue(shownAfter(3, 0).contains("4005"));
		assertEquals(142, view.getCount());
		String none = shownAfter(10, 0);
		assertEquals(-1, view.getCount());
		assertTrue(!none.contains("4005") && !none.contains("4001"));
		// in the heading range of 45 ± 30, but tilted beyond 0 ± 30
		shownAfter(45, 40);
		// Tilt 40 is outside 0 ± 30, so the heading alone selects nothing and a click opens no
		// activity.
		assertEquals(-1, view.getCount());
		view.performClick();
		assertEquals(null, shadowOf(compass).getNextStartedActivity());
	}

	/** The threads that turn a compass's dials. */
	private static int dialThreads() {
		// Counts CompassView.run frames across the stacks of all live threads.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals(CompassView.class.getName()) && e.getMethodName().equals("run"))
					n++;
		return n;
	}

	@Test
	public void closingTheCompassStopsItsDials() {
		ExhibitActivity exhibit = exhibitPage(1, 0); // the compass place, 121 under hall 102
		touch(ReflectionHelpers.getField(exhibit, "img_compass"));
		waitFor(() -> shadowOf(exhibit).peekNextStartedActivity() != null, "the compass");
		// The count is taken after the start Intent exists but before the compass activity is
		// built.
		int before = dialThreads();
		ActivityController<CompassActivity> open = Robolectric.buildActivity(CompassActivity.class,
				shadowOf(exhibit).getNextStartedActivity()).setup();
		// Setting up one compass must add exactly one dial thread.
		assertEquals(before + 1, dialThreads());

		open.pause().stop().destroy();
		// The threads end on their own after destroy, so the count is polled until it drops back.
		waitFor(() -> dialThreads() == before, "the dials to stop");
	}

	@Test
	public void roomCompassButtonOpensTheGameForThatPlace() {
		NavigationActivity nav = PhotoTest.tour();
		// the compass place is the tour's third room
		android.widget.Button right = (android.widget.Button) nav.findViewById(R.id.rightBtn);
		// Two clicks on rightBtn move from the first room to the third.
		for (int i = 0; i < 2; i++) {
			right.performClick();
			pump(() -> true, "the next room");
		}
		// Place 121's cameraBtn in the tour is the button that opens the compass.
		press(PhotoTest.roomButton(nav, 121, "cameraBtn"));
		pump(() -> shadowOf(nav).peekNextStartedActivity() != null, "the compass");
		Intent game = shadowOf(nav).getNextStartedActivity();
		assertEquals(CompassActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("121", game.getStringExtra("id"));
		for (String image : new String[] { "4001", "4002", "4003", "4004", "4005" })
			assertTrue(new java.io.File(ixmeria.museum.belmerix.net.cn.Conf.SDCARD + image).exists());
	}
}
