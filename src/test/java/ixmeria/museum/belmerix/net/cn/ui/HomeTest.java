/*
 * Tests the home screen's navigation: its tiles and footers, the more-menu dialog, the back-key
 * exit dialog, the simple dialog helper, and how its unread badge follows the message table. Small
 * static helpers, also used by other tests in the package, tap a view and return the intent it
 * started, name an intent's target class, fetch the latest AlertDialog and press one of its
 * buttons. Some tests run the start screen again after TessServer marks a row as changed, then
 * wait until it hands control back to Home.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

public class HomeTest extends AppTest {

	/** Taps the view and returns the intent of the screen that this started. */
	static Intent tap(Activity a, int id) {
		touch(a.findViewById(id));
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
		// what the latest tap started, and it gives null when the tap opened no screen, as with
		// the bookmark footer below.
		return shadowOf(a).getNextStartedActivity();
	}

	static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	static AlertDialog latest() {
		// getLatestDialog returns a plain Dialog, so this cast holds only when the latest dialog
		// is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog and lets its handler run. */
	static void press(int which) {
		latest().getButton(which).performClick();
		// Idling the main looper runs any work the button's handler posted, so the checks after
		// press see its effects, such as finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tilesAndFootersOpenTheirScreens() {
		HomeActivity home = startApp().get();

		Intent door = tap(home, R.id.img_start);
		assertEquals(DoorActivity.class.getName(), target(door));
		assertEquals("right", door.getStringExtra("sign"));
		assertTrue(door.getBooleanExtra("onsite", false));
		assertEquals(ListMapsActivity.class.getName(), target(tap(home, R.id.img_map)));
		assertEquals(QuestionChallengeActivity.class.getName(), target(tap(home, R.id.img_question)));
		Intent all = tap(home, R.id.img_footer1);
		assertEquals(ListExhibitActivity.class.getName(), target(all));
		// The first footer passes sign 3 to the exhibit list, while the more-menu entry passes
		// sign 1.
		assertEquals(3, all.getIntExtra("sign", -1));
		assertEquals(ListInfoActivity.class.getName(), target(tap(home, R.id.img_footer2)));

		// nothing bookmarked yet: the bookmark footer only says so
		assertNull(tap(home, R.id.img_footer3));
		assertEquals(home.getString(R.string.dialog_not_collect), shadowOf(latest()).getMessage().toString());

		// the game tile fetches the treasure pictures it lacks, then opens the game
		touch(home.findViewById(R.id.img_game));
		// A one-slot array lets the lambda keep the intent it polls for, because a lambda cannot
		// assign a local variable.
		Intent[] game = new Intent[1];
		waitFor(() -> (game[0] = shadowOf(home).getNextStartedActivity()) != null, "the game");
		assertEquals(ARGameTempActivity.class.getName(), target(game[0]));
	}

	@Test
	public void offlineStartGetsTheOfflineTilesAndFooter() {
		// The intent that acceptEula returns gets onsite set to false, which switches Home's start
		// tile and first footer to their offline targets.
		Intent offline = acceptEula(launch()).putExtra("onsite", false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, offline).setup().get();
		assertEquals(ListPanoramaRoomActivity.class.getName(), target(tap(home, R.id.img_start)));
		assertEquals(HotLineActivity.class.getName(), target(tap(home, R.id.img_footer1)));
	}

	@Test
	public void moreMenuItemsOpenTheirScreens() {
		HomeActivity home = startApp().get();
		Class<?>[] screens = { FeedbackActivity.class, ListExhibitActivity.class, SurveyActivity.class,
				ListPanoramaRoomActivity.class, CameraActivity.class, HelpActivity.class, MainActivity.class };
		Intent[] opened = new Intent[screens.length];
		for (int i = 0; i < screens.length; i++) {
			touch(home.findViewById(R.id.img_footer4));
			// Each item's label is checked against the string array at the same index, so
			// reordering either the array or the screens list breaks the test.
			assertEquals(home.getResources().getStringArray(R.array.select_dialog_items_1)[i],
					shadowOf(latest()).getItems()[i].toString());
			shadowOf(latest()).clickOnItem(i);
			opened[i] = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), target(opened[i]));
		}
		// Index 1 is the list opened with sign 1, and index 4, the camera, gets the id "0".
		assertEquals(1, opened[1].getIntExtra("sign", -1));
		assertEquals("0", opened[4].getStringExtra("id"));

		// refresh: the start screen syncs again and comes back to Home with what changed
		MyDatabase.db.execSQL("update place set subtitle = 'old' where placeid = 101");
		TessServer.markChanged("place", "101");
		// opened[6] is the intent Home built for MainActivity, so the start screen runs with the
		// extras the menu gave it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened[6]).setup();
		waitFor(() -> shadowOf(main.get()).getNextStartedActivity() != null, "Home after the refresh");
		Cursor c = MyDatabase.db.rawQuery("select subtitle from place where placeid = 101", null);
		c.moveToFirst();
		assertFalse("old".equals(c.getString(0)));
		c.close();
	}

	@Test
	public void unreadBadgeFollowsMessagesReadElsewhere() {
		ActivityController<HomeActivity> controller = startApp();
		HomeActivity home = controller.get();
		TextView badge = home.findViewById(R.id.txt_msg);
		// parseInt throws on an empty badge, so the seeded data must begin with at least one
		// unread message.
		int unread = Integer.parseInt(badge.getText().toString());

		touch(home.findViewById(R.id.img_footer2));
		controller.pause().stop();
		ListInfoActivity list = follow(home);
		ListView lv = list.findViewById(R.id.list);
		shadowOf(lv).performItemClick(0);
		// Confirming the message dialog is the step after which the badge is expected to fall by
		// one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().start().resume();
		assertEquals("" + (unread - 1), badge.getText().toString());

		// With every message read, Home hides the badge instead of showing zero.
		MyDatabase.db.execSQL("update message set read = 1");
		controller.pause().stop().restart().start().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void backAsksBeforeLeaving() {
		HomeActivity home = startApp().get();
		// onKeyDown is called directly rather than dispatching a key event, so only Home's own
		// back handling runs.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.dialog_exit), shadowOf(latest()).getMessage().toString());
		// The negative button dismisses the dialog and keeps Home, while the positive one below
		// finishes it.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void simpleDialogStartsTheScreenItWasGiven() {
		HomeActivity home = startApp().get();
		MyDialog.dialogSimple(home, "info", true, false, HelpActivity.class).show();
		// The negative button of the simple dialog starts the class it was given and finishes
		// Home.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(HelpActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
		assertTrue(home.isFinishing());

		// The overload that also takes a title starts its class in the same way.
		MyDialog.dialogSimple(home, "title", "info", true, false, ListInfoActivity.class).show();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ListInfoActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
	}
}
