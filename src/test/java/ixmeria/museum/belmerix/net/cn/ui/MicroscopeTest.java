/*
 * Tests the microscope screen, reached from an exhibit page and from a room button in the tour,
 * with a shadow Instrumentation installed for the whole class. That shadow parcels every started
 * intent before passing it on, so extras the sender changes after the start do not reach the new
 * screen. The first two tests check the gallery, the captions, the decoded file, and the drag and
 * pinch limits on a normal screen and on a large one. The last two use PhotoTest's tour and room
 * button, and one of them points the server preference at a closed port so the first download
 * fails.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;

/**
 * The shadow listed here applies to every test in the class.
 */
@Config(shadows = MicroscopeTest.ParcellingInstrumentation.class)
public class MicroscopeTest extends AppTest {

	/**
	 * The system's part of startActivity: the intent is parcelled at once, so the lists the
	 * caller clears right after the start reach the new screen as they were.
	 */
	@Implements(Instrumentation.class)
	public static class ParcellingInstrumentation extends ShadowInstrumentation {
		@Implementation
		@Override
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
				Activity target, Intent intent, int requestCode, Bundle options) {
			// Writing the intent to a parcel and reading it back gives a new Intent with its own
			// extras, as crossing a process would.
			Parcel p = Parcel.obtain();
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			Intent sent = Intent.CREATOR.createFromParcel(p);
			// The parcel can be recycled here because sent has already been read out of it.
			p.recycle();
			return super.execStartActivity(who, contextThread, token, target, sent, requestCode, options);
		}
	}

	private static float[] values(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	private static String translated(String original) {
		// The caption is compared with the chinese column of the translation row whose original
		// matches.
		Cursor c = MyDatabase.db.rawQuery("select chinese from translation where original = ?", new String[] { original });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/** The file the large picture was decoded from. */
	private static String shownFile(ImageView v) {
		// Robolectric's shadow bitmap keeps a description of the source it was decoded from, and
		// the tests match its end against the cache file name.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
	}

	/**
	 * Unlike the helper in MapTest, the caller passes the time, so the events of one gesture share
	 * a timestamp, and each finger is an x, y array.
	 */
	private static MotionEvent event(long t, int action, float[]... fingers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		return MotionEvent.obtain(t, t, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void exhibitMicroscopeShowsThePlaceImagesWithCaptionsDragAndPinch() {
		ExhibitActivity exhibit = exhibitPage(0, 0);
		// The button is read from the activity's img_micro field by reflection.
		touch(ReflectionHelpers.getField(exhibit, "img_micro"));
		// peek leaves the intent in the queue, so follow below still finds it.
		waitFor(() -> shadowOf(exhibit).peekNextStartedActivity() != null, "the microscope");
		MicroscopeActivity micro = follow(exhibit);
		// Idling lets the gallery's selection callbacks set the first caption and picture.
		shadowOf(Looper.getMainLooper()).idle();

		Gallery gallery = (Gallery) micro.findViewById(R.id.gallery);
		TextView caption = (TextView) micro.findViewById(R.id.tv);
		ImageView pic = (ImageView) micro.findViewById(R.id.imgView_pic);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(translated("Bronze Ding detail 1"), caption.getText().toString());
		assertTrue(shownFile(pic).endsWith("cache/601"));

		// Position 2 is the third image, 603, which shows once the looper has run the selection.
		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(translated("Bronze Ding detail 3"), caption.getText().toString());
		assertTrue(shownFile(pic).endsWith("cache/603"));

		long t = SystemClock.uptimeMillis();
		float[] before = values(pic);
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, new float[] { 100, 100 }));
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, new float[] { 130, 140 }));
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, new float[] { 130, 140 }));
		float[] dragged = values(pic);
		// The drag from (100, 100) to (130, 140) adds 30 and 40 to the translation.
		assertEquals(before[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 40, dragged[Matrix.MTRANS_Y], 0.01);

		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, new float[] { 110, 150 }));
		// The second finger's pointer index 1 goes in the bits above ACTION_POINTER_INDEX_SHIFT.
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] { 110, 150 }, new float[] { 210, 150 }));
		// the fingers 100 apart, then 130: 1.3 times; then 300: capped at 1.5 times
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, new float[] { 90, 150 }, new float[] { 220, 150 }));
		assertEquals(1.3f, values(pic)[Matrix.MSCALE_X], 0.01);
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, new float[] { 10, 150 }, new float[] { 310, 150 }));
		assertEquals(1.5f, values(pic)[Matrix.MSCALE_X], 0.01);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void onAScreenLargerThanThePictureAPinchStartsAtItsSizeAndKeepsItsMidpoint() {
		ExhibitActivity exhibit = exhibitPage(0, 0);
		touch(ReflectionHelpers.getField(exhibit, "img_micro"));
		waitFor(() -> shadowOf(exhibit).peekNextStartedActivity() != null, "the microscope");
		MicroscopeActivity micro = follow(exhibit);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView pic = (ImageView) micro.findViewById(R.id.imgView_pic);
		float[] start = values(pic);
		assertEquals(1f, start[Matrix.MSCALE_X], 0.01);

		long t = SystemClock.uptimeMillis();
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, new float[] { 300, 400 }));
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] { 300, 400 }, new float[] { 400, 400 }));
		// the fingers 100 apart, then 120: 1.2 times, the picture is not blown up to the screen
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, new float[] { 290, 400 }, new float[] { 410, 400 }));
		assertEquals(1.2f, values(pic)[Matrix.MSCALE_X], 0.01);
		// then 300: capped at 1.5 times, the point between the fingers (350, 400) stays there
		pic.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, new float[] { 200, 400 }, new float[] { 500, 400 }));
		float[] capped = values(pic);
		assertEquals(1.5f, capped[Matrix.MSCALE_X], 0.01);
		// A screen point p lies over picture point p minus the start translation. Scaled by 1.5,
		// that point must come back to p; for x, 1.5 times (350 minus tx0) plus tx1 equals 350.
		assertEquals(350, 1.5f * (350 - start[Matrix.MTRANS_X]) + capped[Matrix.MTRANS_X], 0.01);
		assertEquals(400, 1.5f * (400 - start[Matrix.MTRANS_Y]) + capped[Matrix.MTRANS_Y], 0.01);
	}

	@Test
	public void roomMicroscopeButtonDownloadsThePlaceImages() {
		// tour gives the tour screen, and roomButton gives the seeBtn of place 111.
		NavigationActivity nav = PhotoTest.tour();
		press(PhotoTest.roomButton(nav, 111, "seeBtn"));
		pump(() -> shadowOf(nav).peekNextStartedActivity() != null, "the microscope");
		Intent micro = shadowOf(nav).getNextStartedActivity();
		assertEquals(MicroscopeActivity.class.getName(), micro.getComponent().getClassName());
		// The image and name lists reach the microscope as they were when it started, which is
		// what the parcelling shadow checks.
		assertEquals(java.util.Arrays.asList("601", "602", "603"), micro.getStringArrayListExtra("imageArray"));
		assertEquals(3, micro.getStringArrayListExtra("nameArray").size());
		for (String image : micro.getStringArrayListExtra("imageArray"))
			assertTrue(new java.io.File(ixmeria.museum.belmerix.net.cn.Conf.SDCARD + image).exists());
	}

	/** The download fails once (the server out of reach); the next tap lists each image once. */
	@Test
	public void roomMicroscopeAfterAFailedDownloadListsEachImageOnce() throws Exception {
		NavigationActivity nav = PhotoTest.tour();
		View see = PhotoTest.roomButton(nav, 111, "seeBtn");
		android.content.SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(nav.getApplicationContext());
		String server = pre.getString("server", "");
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the download to it fails.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		pre.edit().putString("server", "https://127.0.0.1:" + s.getLocalPort()).commit();
		s.close();
		press(see);
		pump(tasksDone(), "the failed download");
		// The failed download starts no microscope.
		assertEquals(null, shadowOf(nav).peekNextStartedActivity());

		// Restoring the saved server lets the second tap download the images.
		pre.edit().putString("server", server).commit();
		press(see);
		pump(() -> shadowOf(nav).peekNextStartedActivity() != null, "the microscope");
		Intent micro = shadowOf(nav).getNextStartedActivity();
		// Three ids rather than more shows that the failed attempt left no extra entries behind.
		assertEquals(java.util.Arrays.asList("601", "602", "603"), micro.getStringArrayListExtra("imageArray"));
		assertEquals(3, micro.getStringArrayListExtra("nameArray").size());
	}
}
