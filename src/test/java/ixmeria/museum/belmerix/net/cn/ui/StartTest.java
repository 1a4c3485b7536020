package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;
import tess.TessServer;

public class StartTest extends AppTest {

	/**
	 * Returns the row count of any query on MyDatabase.db and closes the cursor before returning.
	 * It needs a start to have opened the database first.
	 */
	private static int count(String sql) {
		Cursor c = MyDatabase.db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void startAcceptsEulaSyncsAndOpensHomeWithUnreadCount() {
		ActivityController<MainActivity> main = launch();
		// Right after launch the latest dialog is the EULA, and its message view must hold text.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().length() > 0);

		Intent home = acceptEula(main);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(count("select * from place") > 1);
		assertTrue(count("select * from tourstop") > 1);
		// The expected badge comes from the synced rows that have enable = 0 and read = 0. For
		// example, three such rows must show as the text "3" in txt_msg.
		int unread = count("select messageid from message where enable = 0 and read = 0");
		assertTrue(unread > 0);

		// Home is built from the exact intent the start produced, so any extras it carries reach
		// Home.
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertEquals("" + unread, ((TextView) h.findViewById(R.id.txt_msg)).getText().toString());
	}

	@Test
	public void secondStartSyncsOnlyWhatChanged() {
		acceptEula(launch());
		SQLiteDatabase db = MyDatabase.db;
		// Both rows get a local marker, but only 102 is marked changed on the server. The second
		// start must therefore overwrite 102's subtitle and leave 101 at 'kept'.
		db.execSQL("update place set subtitle = 'kept' where placeid = 101");
		db.execSQL("update place set subtitle = 'kept' where placeid = 102");
		TessServer.markChanged("place", "102");

		// No EULA click is made here; the test only waits for Home to be started.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		AppTest.waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		// Ordering by placeid makes the first row 101 and the second row 102.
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
			// Waits for a showing dialog whose message ends with " v" plus the second version
			// given to setVersions.
			AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing()
					&& String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).endsWith(" v1.0.0.1"),
					"the update dialog");
			// Nothing has been started, so the start halted at the update dialog instead of
			// opening Home.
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
		// The upload counts are taken before the second start because uploads from earlier starts
		// may already be recorded. The assertions compare against these baselines.
		int feedbacks = TessServer.uploads("submitfeedback").size(), replies = TessServer.uploads("submitreply").size();

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		AppTest.waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		assertEquals(feedbacks + 1, TessServer.uploads("submitfeedback").size());
		// Index feedbacks is the first upload after the baseline, which is the one sent by the
		// second start.
		assertTrue(TessServer.uploads("submitfeedback").get(feedbacks).params.get("data").contains("展品很好"));
		assertEquals(replies + 1, TessServer.uploads("submitreply").size());
		assertTrue(TessServer.uploads("submitreply").get(replies).params.get("data").contains("3001"));
		// Both local tables must be emptied after sending, so the rows are not sent again on a
		// later start.
		assertEquals(0, count("select * from feedback") + count("select * from upload_question"));
	}

	@Test
	public void olderDatabaseOfAnInstalledCopyIsRebuiltAndSynced() {
		// the installed copy's database, at an older schema version, with its beacon tables
		File file = RuntimeEnvironment.getApplication().getDatabasePath("ixmeria_museum.sqlite");
		// The database is created at the app's own path before launch, so the start finds an
		// existing file at user_version 5.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE 'beacon' ('beaconid' INTEGER PRIMARY KEY NOT NULL, 'uuid' TEXT)");
		old.execSQL("CREATE TABLE 'beacon_position' ('id' INTEGER PRIMARY KEY NOT NULL, 'uuid' TEXT)");
		old.setVersion(5);
		old.close();

		Intent home = acceptEula(launch());
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(count("select * from place") > 1);
		// Counting rows would throw if the table were missing, so beacon_position must exist after
		// the rebuild and hold no rows.
		assertEquals(0, count("select * from beacon_position"));
	}

	@Test
	public void refusedDeletionsAreNotReportedAsSynced() {
		acceptEula(launch());
		TessServer.forgetDevices();
		Context cxt = RuntimeEnvironment.getApplication();
		String[] tables = { "place", "newestversion", "mandatoryversion", "count", "onsite", "timestamp", "total_count" };
		DownloadDB sync = new DownloadDB(cxt, PreferenceManager.getDefaultSharedPreferences(cxt), tables,
				new MyHttpClient(), MyDatabase.db, "chn");
		// After forgetDevices the call must return false rather than report the deletions as
		// synced.
		assertFalse(sync.getDeleted(sync.versionInfo, "/tess/api/ips.php?getdeleted&token=", 1));
	}

	@Test
	public void refusedLoginStopsAtTheNetworkDialog() {
		acceptEula(launch());
		TessServer.forgetDevices();

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		// The expected text is read from the app's resources, so the match follows whatever that
		// string holds.
		String fail = second.get().getString(R.string.dialog_downlaod_fail2);
		AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& fail.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())),
				"the network dialog");
		assertNull(shadowOf(second.get()).getNextStartedActivity());
	}
}
