/*
 * Checks that a star set on a list row, an exhibit page or a tour room adds that entry to Home's
 * bookmark list, and that unsetting the star empties the list again. Every test goes through
 * bookmarks(), which taps Home's third footer. When there are no bookmarks, Home shows a dialog
 * instead of opening a list, so bookmarks() returns null. The row helpers read the ListView
 * through Robolectric.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static ixmeria.museum.belmerix.net.cn.ui.HomeTest.latest;
import static ixmeria.museum.belmerix.net.cn.ui.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;

public class BookmarkTest extends AppTest {

	private static View row(Activity list, int position) {
		ListView lv = list.findViewById(R.id.list);
		// Robolectric lays out no list children on its own; populateItems builds them so
		// getChildAt finds the row.
		shadowOf(lv).populateItems();
		return lv.getChildAt(position);
	}

	private static String title(Activity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_name)).getText().toString();
	}

	private static int rows(Activity list) {
		// Counts the adapter's entries, which need no layout, unlike row and title.
		return ((ListView) list.findViewById(R.id.list)).getAdapter().getCount();
	}

	/** Home's bookmark footer: the bookmark list's controller, or null when Home says there is none. */
	private static ActivityController<ListExhibitActivity> bookmarks(HomeActivity home) {
		Intent i = tap(home, R.id.img_footer3);
		// No started Intent means Home refused; the latest dialog must then carry
		// dialog_not_collect, otherwise the assertion fails.
		if (i == null) {
			assertEquals(home.getString(R.string.dialog_not_collect), shadowOf(latest()).getMessage().toString());
			return null;
		}
		// The bookmark list is a ListExhibitActivity told apart by its sign extra, which must be
		// 2; -1 here means the extra is missing.
		assertEquals(2, i.getIntExtra("sign", -1));
		return Robolectric.buildActivity(ListExhibitActivity.class, i).setup();
	}

	@Test
	public void starOnAListRowShowsInTheBookmarksAndUnsettingRemovesIt() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer1));
		ListExhibitActivity all = follow(home);
		String hall = title(all, 1);
		row(all, 1).findViewById(R.id.img_collect).performClick();

		ListExhibitActivity marked = bookmarks(home).get();
		assertEquals(1, rows(marked));
		assertEquals(hall, title(marked, 0));

		row(marked, 0).findViewById(R.id.img_collect).performClick();
		// Unsetting the only bookmark leaves none, so Home shows its dialog and bookmarks returns
		// null.
		assertNull(bookmarks(home));
	}

	@Test
	public void starOnAnExhibitShowsInTheBookmarksAndUnsettingRemovesIt() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer1));
		ListExhibitActivity all = follow(home);
		ListView lv = all.findViewById(R.id.list);
		shadowOf(lv).performItemClick(0);
		// The title is read between the two clicks on row 0, and the exhibit page that follows is
		// the one opened by the second click.
		String exhibit = title(all, 0);
		shadowOf(lv).performItemClick(0);
		ExhibitActivity page = follow(all);
		page.findViewById(R.id.img_collect).performClick();

		ActivityController<ListExhibitActivity> list = bookmarks(home);
		assertEquals(exhibit, title(list.get(), 0));

		// from the bookmark list to the exhibit, the star unset, and back to the list
		shadowOf((ListView) list.get().findViewById(R.id.list)).performItemClick(0);
		// The list is paused and stopped as if the exhibit page covered it, so that the resume
		// that follows brings it back.
		list.pause().stop();
		ExhibitActivity again = follow(list.get());
		again.findViewById(R.id.img_collect).performClick();
		list.restart().start().resume();
		// After restart and resume the list must reflect the star that was just unset, with zero
		// rows.
		assertEquals(0, rows(list.get()));
	}

	@Test
	public void starOnARoomShowsInTheBookmarksAndUnsettingRemovesIt() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_start));
		DoorActivity door = follow(home);
		touch(door.findViewById(R.id.img_right));
		NavigationActivity tour = follow(door);
		ViewGroup pager = tour.findViewById(R.id.myPager);
		View room = pager.getChildAt(0);
		String hall = ((TextView) room.findViewById(R.id.tvRoomTitle)).getText().toString();
		View star = room.findViewById(R.id.collectRoomBtn);
		star.performClick();

		ListExhibitActivity marked = bookmarks(home).get();
		assertEquals(1, rows(marked));
		assertEquals(hall, title(marked, 0));

		// The same star view is clicked a second time to unset the bookmark for this room.
		star.performClick();
		assertNull(bookmarks(home));
	}
}
