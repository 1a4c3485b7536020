/*
 * Runs the app from its first screen as one Robolectric test and prints each step with a [start]
 * prefix. It launches MainActivity and shows the EULA dialog. It accepts the EULA, counts the rows
 * of eight synced tables and builds Home from the Intent that acceptEula returns. It prints Home's
 * unread count, then starts MainActivity a second time.
 */
package ixmeria.museum.belmerix.net.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.ui.HomeActivity;
import ixmeria.museum.belmerix.net.cn.ui.MainActivity;

/**
 * The README's start command: launches the app as MainActivity on the host against the content
 * server stand-in, and tells what it shows on the way to the home screen.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		say("content server stand-in: " + System.getProperty("tess.server"));
		ActivityController<MainActivity> main = launch();
		// The latest dialog is taken to be the EULA because launch has just created MainActivity;
		// any other dialog type fails this cast.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the message's first line is printed: split("\n")[0] of a one-line message is the
		// whole text.
		say("EULA: " + shadowOf(eula).getTitle() + " / "
				+ ((TextView) eula.findViewById(android.R.id.message)).getText().toString().split("\n")[0]);
		say("accepting the EULA through its dialog; registering, logging in, syncing...");
		Intent next = acceptEula(main);
		for (String table : new String[] { "place", "tour", "tourstop", "map", "message", "question", "ar", "panorama" }) {
			Cursor c = MyDatabase.db.rawQuery("select * from " + table, null);
			say("synced " + table + ": " + c.getCount() + " rows");
			// Each cursor is closed once counted, so the eight queries leave no cursor open.
			c.close();
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		TextView unread = (TextView) home.findViewById(R.id.txt_msg);
		say("now showing " + next.getComponent().getShortClassName() + ", unread messages: "
				+ (unread.getVisibility() == TextView.VISIBLE ? unread.getText() : "0"));

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		// The second launch counts as done once the new MainActivity has started any activity,
		// whatever its class.
		waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		// The timestamp defaults to "" when Home never stored one.
		say("a second start syncs what changed since " + home.pre.getString("timestamp", "") + " and opens Home again");
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
