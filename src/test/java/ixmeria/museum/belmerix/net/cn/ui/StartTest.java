package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

public class StartTest extends AppTest {

	private static int count(String sql) {
		Cursor c = MyDatabase.db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void startAcceptsEulaSyncsAndOpensHomeWithUnreadCount() {
		ActivityController<MainActivity> main = launch();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().length() > 0);

		Intent home = acceptEula(main);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(count("select * from place") > 1);
		assertTrue(count("select * from tourstop") > 1);
		int unread = count("select messageid from message where enable = 0 and read = 0");
		assertTrue(unread > 0);

		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertEquals("" + unread, ((TextView) h.findViewById(R.id.txt_msg)).getText().toString());
	}

	@Test
	public void secondStartSyncsOnlyWhatChanged() {
		acceptEula(launch());
		SQLiteDatabase db = MyDatabase.db;
		db.execSQL("update place set subtitle = 'kept' where placeid = 101");
		db.execSQL("update place set subtitle = 'kept' where placeid = 102");
		TessServer.markChanged("place", "102");

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		AppTest.waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		Cursor c = db.rawQuery("select placeid, subtitle from place where placeid in (101, 102) order by placeid", null);
		c.moveToFirst();
		assertEquals("kept", c.getString(1));
		c.moveToNext();
		assertTrue(!"kept".equals(c.getString(1)));
		c.close();
	}

	@Test
	public void mandatoryNewerVersionStopsAtTheUpdateDialog() {
		// the server's versions have more parts than the app's 1.0.0
		TessServer.setVersions("1.0.0.2", "1.0.0.1");
		try {
			ActivityController<MainActivity> main = launch();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing()
					&& String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).endsWith(" v1.0.0.1"),
					"the update dialog");
			assertNull(shadowOf(main.get()).getNextStartedActivity());
		} finally {
			TessServer.setVersions("1.0.0", "1.0.0");
		}
	}

	@Test
	public void storedFeedbackAndRepliesAreSentOnTheNextStartOnce() {
		acceptEula(launch());
		MyDatabase.db.execSQL("insert into feedback (placeid, feedback, created) values (101, '展品很好', '1700000000')");
		MyDatabase.db.execSQL("insert into upload_question (questionid, reply, correct, created) values (3001, 'B', '1', '1700000000')");
		int feedbacks = TessServer.uploads("submitfeedback").size(), replies = TessServer.uploads("submitreply").size();

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		AppTest.waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		assertEquals(feedbacks + 1, TessServer.uploads("submitfeedback").size());
		assertTrue(TessServer.uploads("submitfeedback").get(feedbacks).params.get("data").contains("展品很好"));
		assertEquals(replies + 1, TessServer.uploads("submitreply").size());
		assertTrue(TessServer.uploads("submitreply").get(replies).params.get("data").contains("3001"));
		assertEquals(0, count("select * from feedback") + count("select * from upload_question"));
	}

	@Test
	public void refusedLoginStopsAtTheNetworkDialog() {
		acceptEula(launch());
		TessServer.forgetDevices();

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		String fail = second.get().getString(R.string.dialog_downlaod_fail2);
		AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& fail.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())),
				"the network dialog");
		assertNull(shadowOf(second.get()).getNextStartedActivity());
	}
}
