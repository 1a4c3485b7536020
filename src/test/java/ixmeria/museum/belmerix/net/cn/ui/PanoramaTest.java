/*
 * Tests for the panorama screens, reached three ways: the more menu's hall list and its panorama
 * list, an exhibit page's panorama button, and a tour room's panorama button. The helpers read the
 * viewer through its one picture view, whose drawable gives the shown bitmap and whose image
 * matrix gives the horizontal pan. The list checks wait for each screen's thumbnail task and then
 * look for the thumbnails in the cache folder. The sensor test registers an accelerometer before
 * the viewer opens and feeds it fixed tilts, while the viewer's toggle switches between sensor and
 * touch panning.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

public class PanoramaTest extends AppTest {

	/**
	 * The viewer's content view holds the picture as its first child, and the helpers below all
	 * read the viewer through this view.
	 */
	private static ImageView picture(PanoramaActivity p) {
		return (ImageView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Bitmap shown(PanoramaActivity p) {
		return ((BitmapDrawable) picture(p).getDrawable()).getBitmap();
	}

	/**
	 * The image matrix has nine values, and MTRANS_X is its horizontal translation, so a pan to
	 * the left makes this value smaller.
	 */
	private static float panX(PanoramaActivity p) {
		float[] m = new float[9];
		picture(p).getImageMatrix().getValues(m);
		return m[Matrix.MTRANS_X];
	}

	/**
	 * Returns the chinese column for the given original text; with no matching row, moveToFirst
	 * leaves the cursor before the first row and getString fails.
	 */
	private static String translated(String original) {
		Cursor c = MyDatabase.db.rawQuery("select chinese from translation where original = ?", new String[] { original });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/**
	 * Builds the row anew from the adapter with no recycled view, so the text is what the adapter
	 * gives for that position, whether or not the row is on screen.
	 */
	private static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
	}

	private static Bitmap rowPicture(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_pic)).getDrawable()).getBitmap();
	}

	/**
	 * Waits until the screen's thumbnail task has fetched the thumbnails, then checks that every
	 * row shows a server thumbnail (a quarter of the 1024x512 panorama) from the cache.
	 */
	private static ListView listWithThumbnails(android.app.Activity screen) {
		// The task sits in a private field; once it is FINISHED its cache files exist, and idling
		// the main looper then runs any work it posted there before the rows are read.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen, "asyncTaskPic");
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, "the thumbnails");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String shown = shadowOf(rowPicture(list, i)).getDescription();
			// The bitmap's description must start with the cache path followed by digits and an
			// "s"; for example, a description ending in SDCARD + "4102s" gives group 1 = "4102s",
			// and decoding that file must give width 256, a quarter of 1024.
			Matcher m = Pattern.compile("Bitmap for file:" + Pattern.quote(Conf.SDCARD) + "(\\d+s)").matcher(shown);
			assertTrue(shown, m.lookingAt());
			assertEquals(256, BitmapFactory.decodeFile(Conf.SDCARD + m.group(1)).getWidth());
		}
		return list;
	}

	@Test
	public void moreMenuListsHallsAndTheirPanoramasWithThumbnailsAndShowsOne() {
		HomeActivity home = startApp().get();
		// The fourth footer tile opens the more menu, and its item 3 opens the hall list.
		touch(home.findViewById(R.id.img_footer4));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		ListPanoramaRoomActivity halls = follow(home);
		ListView hallList = listWithThumbnails(halls);
		// the halls on the tour with a panorama among their places, in tour order
		assertEquals(3, hallList.getAdapter().getCount());
		assertEquals(translated("Ceramics Hall"), rowText(hallList, 1));

		shadowOf(hallList).performItemClick(1);
		ListPanoramaActivity panoramas = follow(halls);
		ListView panoramaList = listWithThumbnails(panoramas);
		// the panoramas of the hall's places
		assertEquals(2, panoramaList.getAdapter().getCount());

		shadowOf(panoramaList).performItemClick(0);
		waitFor(() -> shadowOf(panoramas).peekNextStartedActivity() != null, "the viewer");
		PanoramaActivity viewer = follow(panoramas);
		assertEquals("4102", viewer.getIntent().getStringExtra("imageid"));
		assertEquals(1024, shown(viewer).getWidth());
	}

	@Test
	public void placePanoramaButtonOpensItsPanoramaAndTheToggleSwitchesSensorAndTouch() {
		// The accelerometer is added before the exhibit and viewer are built, so that it is
		// already in the sensor manager when the viewer looks for it.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		ExhibitActivity exhibit = exhibitPage(1, 1);
		touch(ReflectionHelpers.getField(exhibit, "img_panorama"));
		waitFor(() -> shadowOf(exhibit).peekNextStartedActivity() != null, "the viewer");
		PanoramaActivity viewer = follow(exhibit);
		assertEquals("4102", viewer.getIntent().getStringExtra("imageid"));
		assertEquals(1024, shown(viewer).getWidth());

		// sensor viewing: tilting pans the picture
		float x0 = panX(viewer);
		tilt(sm, accelerometer, 1);
		// One reading of x = -5 pans the picture 10 px to the left.
		assertEquals(x0 - 10, panX(viewer), 0.01);
		// the toggle switches to touch viewing: tilting no longer pans, dragging does
		ToggleButton tb = (ToggleButton) viewer.findViewById(R.id.tb);
		tb.performClick();
		float x1 = panX(viewer);
		// Each tilt passes a later second, so the event timestamps keep rising: 1, 2 and 3 s.
		tilt(sm, accelerometer, 2);
		assertEquals(x1, panX(viewer), 0.01);
		long t = SystemClock.uptimeMillis();
		ImageView pic = picture(viewer);
		pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 200, 0));
		pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 200, 0));
		// The finger moves from x 200 to 150, and the picture follows it by the same 50 px.
		assertEquals(x1 - 50, panX(viewer), 0.01);
		// and back to sensor viewing
		tb.performClick();
		float x2 = panX(viewer);
		tilt(sm, accelerometer, 3);
		assertEquals(x2 - 10, panX(viewer), 0.01);
	}

	/** The device's part: the accelerometer reports a tilt to the left (x = -5 m/s²). */
	private static void tilt(SensorManager sm, Sensor accelerometer, int second) {
		// Timestamps are in nanoseconds, so second 3 becomes 3,000,000,000.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { -5, 0, 0 }).setTimestamp(second * 1000000000L).build());
	}

	@Test
	public void roomPanoramaButtonOpensThatPlacesPanorama() {
		// The tour screen is driven with pump only, so the viewer's start is awaited with pump and
		// not waitFor.
		NavigationActivity nav = PhotoTest.tour();
		press(PhotoTest.roomButton(nav, 102, "panoramaBtn"));
		pump(() -> shadowOf(nav).peekNextStartedActivity() != null, "the viewer");
		Intent viewer = shadowOf(nav).getNextStartedActivity();
		assertEquals(PanoramaActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("4101", viewer.getStringExtra("imageid"));
		// The picture for 4101 is already in the cache at full width (1024) when the viewer's
		// intent is sent.
		assertEquals(1024, BitmapFactory.decodeFile(Conf.SDCARD + "4101").getWidth());
	}
}
