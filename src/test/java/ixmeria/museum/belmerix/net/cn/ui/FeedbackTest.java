/*
 * Checks the two ways a visitor sends text to the server: the message screen opened from an
 * exhibit, and the feedback form opened from Home's fourth footer. Each test counts TessServer's
 * recorded "submitfeedback" uploads before acting, so only the new ones are inspected. Empty input
 * must bring a dialog instead of a send. With the server preference pointing at a closed port,
 * both kinds of text must end up in the local feedback table.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

public class FeedbackTest extends AppTest {

	private static String dialogMessage() {
		// The message of the most recent dialog, as text.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	private static FeedbackActivity feedbackForm(HomeActivity home) {
		touch(home.findViewById(R.id.img_footer4));
		// The footer opens a choice dialog whose first item leads to the form.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return follow(home);
	}

	private static void submit(FeedbackActivity form, String name, String advice) {
		((EditText) form.findViewById(R.id.etName)).setText(name);
		((EditText) form.findViewById(R.id.etAdvice)).setText(advice);
		form.findViewById(R.id.ok).performClick();
	}

	@Test
	public void messageLeftOnAnExhibitReachesTheServerAndAnEmptyOneIsRefused() {
		ExhibitActivity exhibit = exhibitPage(0, 0);
		// The first child of the exhibit's button row starts the message screen.
		touch(((LinearLayout) exhibit.findViewById(R.id.ll_btn)).getChildAt(0));
		LeaveMessageActivity leave = follow(exhibit);
		int sent = TessServer.uploads("submitfeedback").size();

		touch(leave.findViewById(R.id.btnOK));
		// With nothing typed, the tap only shows a dialog; the count check below shows nothing was
		// uploaded.
		assertEquals(leave.getString(R.string.dialog_not_info_2), dialogMessage());

		((EditText) leave.findViewById(R.id.et)).setText("鼎上的铭文很清楚");
		touch(leave.findViewById(R.id.btnOK));
		waitFor(leave::isFinishing, "the message sent");
		assertEquals(sent + 1, TessServer.uploads("submitfeedback").size());
		String data = TessServer.uploads("submitfeedback").get(sent).params.get("data");
		// The JSON data must hold the typed text and the page's place id 111, as a number.
		assertTrue(data, data.contains("鼎上的铭文很清楚") && data.contains("\"placeid\":111"));
		assertEquals(leave.getString(R.string.toast_upload_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackFormSendsTheFilledFieldsAndRefusesAnEmptyOne() {
		FeedbackActivity form = feedbackForm(startApp().get());
		int sent = TessServer.uploads("submitfeedback").size();
		submit(form, "", "");
		// Both fields empty: the form answers with a dialog, which its positive button then
		// closes.
		assertEquals(form.getString(R.string.dialog_infomation_not_str), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		submit(form, "王", "希望增加英文讲解");
		// Filled fields bring a confirming dialog, and the upload is awaited after its positive
		// button.
		assertEquals(form.getString(R.string.dialog_upload_info), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> TessServer.uploads("submitfeedback").size() > sent, "the feedback sent");
		String data = TessServer.uploads("submitfeedback").get(sent).params.get("data");
		// Name and advice travel in one message field, joined by '#'.
		assertTrue(data, data.contains("\"message\":\"王#希望增加英文讲解\""));
	}

	@Test
	public void messagesAreKeptWhenTheServerCannotBeReached() throws Exception {
		HomeActivity home = startApp().get();
		// Port 0 lets the system pick a free port; closing the socket leaves a local address where
		// nothing listens, so connections are refused.
		ServerSocket s = new ServerSocket(0);
		String closed = "https://127.0.0.1:" + s.getLocalPort();
		s.close();
		// Points the stored server address at the closed port, which both screens must then fail
		// to reach.
		PreferenceManager.getDefaultSharedPreferences(home.getApplicationContext()).edit().putString("server", closed).commit();
		int sent = TessServer.uploads("submitfeedback").size();

		FeedbackActivity form = feedbackForm(home);
		submit(form, "王", "馆内很安静");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the exhibit page opens the message screen with the place id
		Intent intent = new Intent(home, LeaveMessageActivity.class).putExtra("id", 121);
		LeaveMessageActivity leave = Robolectric.buildActivity(LeaveMessageActivity.class, intent).setup().get();
		((EditText) leave.findViewById(R.id.et)).setText("瓷瓶很美");
		touch(leave.findViewById(R.id.btnOK));
		waitFor(leave::isFinishing, "the message kept");
		// Both sends fail, so the feedback table must end with exactly two rows.
		waitFor(() -> count("select * from feedback") == 2, "both kept");

		// No upload reached the recording server.
		assertEquals(sent, TessServer.uploads("submitfeedback").size());
		assertEquals(1, count("select * from feedback where placeid = 0 and feedback = '王#馆内很安静'"));
		assertEquals(1, count("select * from feedback where placeid = 121 and feedback = '瓷瓶很美'"));
		assertEquals(leave.getString(R.string.toast_upload_fail), ShadowToast.getTextOfLatestToast());
	}

	private static int count(String sql) {
		// Only the row count of the raw query is used; the cursor is closed right after.
		Cursor c = MyDatabase.db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
