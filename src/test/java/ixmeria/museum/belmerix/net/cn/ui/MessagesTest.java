/*
 * Tests the announcement list, its HTML dialog and its links, and the update log that a sync posts
 * as a notification. unread counts message rows with enable 0 and read 0 straight from
 * MyDatabase.db, so the tests can compare the table with the list colours and Home's badge. The
 * first test opens the newest message, follows its link, confirms it, and checks the colour, the
 * count and the badge. The second turns on activity checking so the link finds no handler and
 * shows a toast. The third opens the log from the notification's saved intent and runs the start
 * screen twice more.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.net.belmerix.expo.db.MyDatabase;
import cn.net.belmerix.expo.updatenotify.UpdateLogActivity;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

public class MessagesTest extends AppTest {

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int unread() {
		// Only rows with enable 0 and read 0 count, the same rows whose total Home's badge is
		// checked against.
		Cursor c = MyDatabase.db.rawQuery("select messageid from message where enable = 0 and read = 0", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void announcementOpensInItsHtmlDialogAndIsThenRead() {
		ActivityController<HomeActivity> home = startApp();
		int unread = unread();
		touch(home.get().findViewById(R.id.img_footer2));
		ListInfoActivity info = follow(home.get());
		ListView list = (ListView) info.findViewById(R.id.list);
		// newest first
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv);
		assertEquals("网上购票", first.getText().toString());
		// White marks an unread row; after confirming, the same row is expected in grey.
		int white = info.getResources().getColor(R.color.white);
		assertEquals(white, first.getCurrentTextColor());

		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView body = (TextView) dialog.findViewById(R.id.tv);
		assertEquals("在官网预约免费门票。", body.getText().toString());
		// The body text is Spanned, so its HTML link has become a ClickableSpan, and onClick is
		// called directly instead of a touch.
		ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
		assertTrue(links.length > 0);
		links[0].onClick(body);
		Intent web = shadowOf(info).getNextStartedActivity();
		assertEquals("https://museum.example/tickets", web.getDataString());

		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(!dialog.isShowing());
		first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv);
		// A fresh view for row 0 now comes back grey, because the message is read.
		assertEquals(info.getResources().getColor(R.color.grey), first.getCurrentTextColor());
		assertEquals(unread - 1, unread());
		// Pausing and resuming makes Home read the unread count again.
		home.pause().resume();
		assertEquals("" + (unread - 1), ((TextView) home.get().findViewById(R.id.txt_msg)).getText().toString());
	}

	@Test
	public void announcementLinkShowsItsAddressAndNeedsNoAppToOpenIt() {
		ActivityController<HomeActivity> home = startApp();
		touch(home.get().findViewById(R.id.img_footer2));
		ListInfoActivity info = follow(home.get());
		shadowOf((ListView) info.findViewById(R.id.list)).performItemClick(0);
		TextView body = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv);
		// a tap takes the first clickable span under the finger, as LinkMovementMethod does
		ClickableSpan link = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0];
		// the device has no app that opens the address
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With no handler for the address, the click shows it in a toast instead of starting a
		// screen, and the list screen stays open.
		link.onClick(body);
		assertEquals("https://museum.example/tickets", ShadowToast.getTextOfLatestToast());
		assertTrue(!info.isFinishing());
	}

	@Test
	public void syncWithNewPlacesOrMessagesPostsTheUpdateLog() {
		acceptEula(launch());
		// The update log is posted under notification id 0.
		Notification n = shadowOf(notifications()).getNotification(0);
		assertNotNull(n);
		// getSavedIntent on the PendingIntent's shadow gives the intent it would send, so the log
		// screen can be built from it directly.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class, open).setup().get();
		assertEquals("更新了15个地点，5条消息。", ((TextView) log.findViewById(R.id.log)).getText().toString());

		// a start that brings nothing new posts nothing
		notifications().cancelAll();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> shadowOf(second.get()).getNextStartedActivity() != null, "Home");
		assertEquals(0, shadowOf(notifications()).size());

		// one that brings a changed message tells of that one
		TessServer.markChanged("message", "2");
		ActivityController<MainActivity> third = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> shadowOf(third.get()).getNextStartedActivity() != null, "Home");
		open = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
		log = Robolectric.buildActivity(UpdateLogActivity.class, open).setup().get();
		assertEquals("更新了0个地点，1条消息。", ((TextView) log.findViewById(R.id.log)).getText().toString());
	}
}
