/*
 * Drives the floor map, reached from Home's map tile through the floor list, by feeding hand-built
 * touch events to the map image and checking its image matrix and the marker layout. fingers
 * builds one MotionEvent with a pointer for each x, y pair, numbering the ids from 0, all stamped
 * with the current uptime. values reads the nine matrix entries. The test checks that a drag moves
 * the matrix and the marker offsets by the finger's delta, that a pinch scales up to a cap, that
 * the toggle removes and restores the markers, and that each marker starts its place's page.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;

public class MapTest extends AppTest {

	/** A touch event with one finger per x, y pair. */
	private static MotionEvent fingers(int action, float... xy) {
		// Integer division drops the last value of an odd-length array.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0, in the order MotionEvent.obtain takes them.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] values(ImageView img) {
		float[] v = new float[9];
		img.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void floorMapPansPinchesTogglesMarkersAndAMarkerOpensItsPlace() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_map));
		ListMapsActivity maps = follow(home);
		ListView list = (ListView) maps.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("一层", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());
		shadowOf(list).performItemClick(0);
		MapActivity map = follow(maps);
		assertEquals("一层", ((TextView) map.findViewById(R.id.btn_titleName)).getText().toString());
		ImageView img = (ImageView) map.findViewById(R.id.imgView_pic);
		AbsoluteLayout al = (AbsoluteLayout) map.findViewById(R.id.alMap);

		// pan: the map and its markers move with the finger
		float[] before = values(img);
		// Child 0 stays when the markers are toggled off, so the markers start at index 1, which
		// is why the count below subtracts one.
		int markerX = ((AbsoluteLayout.LayoutParams) al.getChildAt(1).getLayoutParams()).x;
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 130, 120));
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 130, 120));
		float[] after = values(img);
		// Moving from (100, 100) to (130, 120) is a delta of 30 and 20, added to the translation.
		assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 20, after[Matrix.MTRANS_Y], 0.01);
		assertEquals(markerX + 30, ((AbsoluteLayout.LayoutParams) al.getChildAt(1).getLayoutParams()).x);

		// pinch out: the map grows, up to its largest scale
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
		// A second finger going down carries its pointer index 1 in the bits above
		// ACTION_POINTER_INDEX_SHIFT.
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100));
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 100, 160, 100));
		// The fingers go from 40 apart to 60 apart, a ratio of 1.5, which is also the cap.
		assertEquals(1.5f, values(img)[Matrix.MSCALE_X], 0.01);
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 160, 100));
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 100, 100));

		// the toggle takes the markers off and puts them back
		Map<String, String> markers = new HashMap<String, String>();
		int count = al.getChildCount() - 1;
		assertEquals(7, count);
		map.findViewById(R.id.img_toggle).performClick();
		assertEquals(1, al.getChildCount());
		map.findViewById(R.id.img_toggle).performClick();
		assertEquals(count + 1, al.getChildCount());

		// each marker opens its place's page
		for (int i = 1; i <= count; i++) {
			al.getChildAt(i).performClick();
			Intent exhibit = shadowOf(map).getNextStartedActivity();
			assertEquals(ExhibitActivity.class.getName(), exhibit.getComponent().getClassName());
			markers.put(exhibit.getStringExtra("id"), exhibit.getStringExtra("title"));
		}
		assertEquals(Map.of("101", "青铜馆", "102", "陶瓷馆", "111", "青铜鼎", "112", "编钟", "121", "青花瓷瓶",
				"122", "唐三彩马", "201", "文创商店"), markers);
	}
}
