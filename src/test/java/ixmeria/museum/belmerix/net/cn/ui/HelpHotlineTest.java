/*
 * Drives the help list and the hotline screen through Robolectric, on top of the app that the
 * shared test base starts. The first test opens the help screen from the more-menu dialog that
 * Home's fourth footer raises, then fills its list and checks the row count and the first title.
 * The second stops Home and builds the hotline screen on its own. It checks the five contact
 * fields and the view intent sent by the website field, then destroys the hotline and brings Home
 * back to check that the database is open and the unread badge has text.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static ixmeria.museum.belmerix.net.cn.ui.HomeTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;

public class HelpHotlineTest extends AppTest {

	@Test
	public void helpListShowsItsItems() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer4));
		// clickOnItem takes a zero-based position, so 5 is the sixth menu entry, which
		// moreMenuItemsOpenTheirScreens in HomeTest maps to HelpActivity.
		shadowOf(latest()).clickOnItem(5);
		HelpActivity help = follow(home);

		ListView lv = help.findViewById(R.id.listView);
		// populateItems lays out the list's rows, so getChildAt(0) has a row view to read.
		shadowOf(lv).populateItems();
		assertEquals(8, lv.getAdapter().getCount());
		assertEquals("寻宝游戏", ((TextView) lv.getChildAt(0).findViewById(R.id.tv)).getText().toString());
	}

	@Test
	public void hotlineShowsItsDataAndLeavingKeepsTheDatabaseUsable() {
		ActivityController<HomeActivity> home = startApp();
		// Home is paused and stopped as when another screen covers it, so its later restart goes
		// through the usual return path.
		home.pause().stop();
		ActivityController<HotLineActivity> hotline = Robolectric.buildActivity(HotLineActivity.class).setup();
		HotLineActivity h = hotline.get();
		// Every expected text begins with a space, so the screen puts a leading space before each
		// value.
		assertEquals(" 010-12345678", ((TextView) h.findViewById(R.id.txt_phone1)).getText().toString());
		assertEquals(" 010-87654321", ((TextView) h.findViewById(R.id.txt_phone2)).getText().toString());
		assertEquals(" info@museum.example", ((TextView) h.findViewById(R.id.txt_email)).getText().toString());
		assertEquals(" https://museum.example", ((TextView) h.findViewById(R.id.txt_http)).getText().toString());
		assertEquals(" 东城区江滨路1号", ((TextView) h.findViewById(R.id.txt_map)).getText().toString());
		// the website opens as given, its https kept
		touch(h.findViewById(R.id.txt_http));
		Intent site = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://museum.example", site.getDataString());

		// The hotline goes through destroy before Home resumes, so the open check below covers
		// whatever its teardown does to the shared MyDatabase.db handle.
		hotline.pause().stop().destroy();
		// back on Home, which counts its unread messages again
		home.restart().start().resume();
		assertTrue(MyDatabase.db.isOpen());
		assertTrue(((TextView) home.get().findViewById(R.id.txt_msg)).getText().length() > 0);
	}
}
