/*
 * Tests the exhibit list screen in its room, by-name and surroundings modes against the seeded
 * data. rows renders each adapter position into a fresh view and reads its name field, so it sees
 * what the adapter produces without any layout pass. allExhibits opens the list from Home's first
 * footer, and byName clicks the second button of the mode bar. assertAToZ checks that the
 * first-letter spelling of the titles never goes down. One test runs the start screen again after
 * marking a place as changed and checks that the name order still holds.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetFirstSpell;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

public class ListsTest extends AppTest {

	/** The titles that the list shows, top to bottom. */
	static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_name)).getText().toString());
		return titles;
	}

	private static ListExhibitActivity allExhibits(HomeActivity home) {
		touch(home.findViewById(R.id.img_footer1));
		return follow(home);
	}

	private static void byName(ListExhibitActivity list) {
		((LinearLayout) list.findViewById(R.id.ll_btn)).getChildAt(1).performClick();
	}

	private static void assertAToZ(List<String> titles) {
		String last = "";
		for (String t : titles) {
			// Only the first character is converted, so titles that share a first letter may come
			// in any order among themselves.
			String letter = GetFirstSpell.converterToFirstSpell(t.substring(0, 1));
			// The whole list goes into the failure message, so a failure shows the order that
			// broke.
			assertTrue(titles.toString(), last.compareTo(letter) <= 0);
			last = letter;
		}
	}

	@Test
	public void allExhibitsByRoomOpenARoomThenAnExhibit() {
		ListExhibitActivity list = allExhibits(startApp().get());
		ListView lv = (ListView) list.findViewById(R.id.list);
		assertEquals(List.of("青铜馆", "陶瓷馆", "书画馆", "玉器馆"), rows(lv));

		// Clicking position 1 opens the second room in place, and the same list view now shows
		// that room's exhibits.
		shadowOf(lv).performItemClick(1);
		assertEquals(List.of("青花瓷瓶", "唐三彩马"), rows(lv));
		// Position 1 is now an exhibit, so the click starts ExhibitActivity with its id, its title
		// and a collect value of "0", since nothing is bookmarked.
		shadowOf(lv).performItemClick(1);
		Intent exhibit = shadowOf(list).getNextStartedActivity();
		assertEquals(ExhibitActivity.class.getName(), exhibit.getComponent().getClassName());
		assertEquals("122", exhibit.getStringExtra("id"));
		assertEquals("唐三彩马", exhibit.getStringExtra("title"));
		assertEquals("0", exhibit.getStringExtra("collect"));

		// back leaves the room for the list of rooms
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back while a room is open returns to the four rooms and leaves the screen running.
		assertEquals(4, rows(lv).size());
		assertTrue(!list.isFinishing());
	}

	@Test
	public void backToTheRoomTabAfterARoomWasOpenListsTheRoomsAgain() {
		ListExhibitActivity list = allExhibits(startApp().get());
		ListView lv = (ListView) list.findViewById(R.id.list);
		// A room is opened before switching to names and back, so the room tab has to rebuild the
		// room list instead of keeping that room's exhibits.
		shadowOf(lv).performItemClick(1);
		byName(list);
		((LinearLayout) list.findViewById(R.id.ll_btn)).getChildAt(0).performClick();
		assertEquals(List.of("青铜馆", "陶瓷馆", "书画馆", "玉器馆"), rows(lv));

		// a room opens its exhibits, not a page of its own
		shadowOf(lv).performItemClick(1);
		assertEquals(List.of("青花瓷瓶", "唐三彩马"), rows(lv));
		// Opening a room starts no screen.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void byNameListsEveryPlaceAToZEvenAfterASyncChangedOne() {
		ListExhibitActivity list = allExhibits(startApp().get());
		byName(list);
		ListView lv = (ListView) list.findViewById(R.id.list);
		// There are 15 places in all, the same count the first sync's update log reports in
		// MessagesTest.
		assertEquals(15, rows(lv).size());
		assertAToZ(rows(lv));
		assertEquals("编钟", rows(lv).get(0));

		// the next start brings a changed row (its a_z is written anew)
		TessServer.markChanged("place", "102");
		// Building MainActivity again runs the start-up sync, and waiting for its next started
		// intent gives the Home intent that the list is then opened from.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		Intent[] home = new Intent[1];
		waitFor(() -> (home[0] = shadowOf(second.get()).getNextStartedActivity()) != null, "Home");
		list = allExhibits(Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get());
		byName(list);
		lv = (ListView) list.findViewById(R.id.list);
		assertEquals(15, rows(lv).size());
		assertAToZ(rows(lv));
	}

	@Test
	public void aroundInfoFromTheMoreMenuAndARoomsExhibits() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer4));
		// Item 1 of the more menu opens the surroundings list.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ListExhibitActivity around = follow(home);
		assertEquals(List.of("文创商店", "茶室", "丝绸之路特展"), rows((ListView) around.findViewById(R.id.list)));

		// the room screen (InitRoom's exhibit button) asks for a room's exhibits so
		Intent room = new Intent(home, ListExhibitActivity.class).putExtra("sign", Conf.ROOM_LIST)
				.putExtra("parentid", "103").putExtra("title", "书画馆");
		// Built straight from that intent, the screen takes its title from the extra and lists
		// only the children of parentid 103.
		ListExhibitActivity list = Robolectric.buildActivity(ListExhibitActivity.class, room).setup().get();
		assertEquals("书画馆", ((TextView) list.findViewById(R.id.txt_title)).getText().toString());
		ListView lv = (ListView) list.findViewById(R.id.list);
		assertEquals(List.of("山水长卷", "书法册页"), rows(lv));
		shadowOf(lv).performItemClick(0);
		// Position 0 is the room's first exhibit, whose id is 131.
		assertEquals("131", shadowOf(list).getNextStartedActivity().getStringExtra("id"));
	}
}
