/*
 * Exercises the visitors' survey, reached from the last tour room and from Home's more menu. fill
 * types a name, an age and a phone number and ticks checkBox1 in each of the seven question views.
 * With a valid phone, submit uploads a "submitdata" record of type "survey", shows a thank-you
 * dialog and then opens the door. With a bad phone, a toast appears and nothing is uploaded, and
 * skip still opens the door.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

/** The visitors' survey: sent to the server, thanked for, and the exit door. */
public class SurveyTest extends GamesBase {

	private static void fill(SurveyActivity survey, String phone) {
		((EditText) survey.findViewById(R.id.edit_name)).setText("王小明");
		((EditText) survey.findViewById(R.id.edit_age)).setText("30");
		((EditText) survey.findViewById(R.id.edit_phone)).setText(phone);
		// Question views are looked up by the ids 1 to 7. Ticking checkBox1 in each shows up in
		// the upload, for example as "choice7":1 for the last question.
		for (int question = 1; question <= 7; question++)
			survey.findViewById(question).findViewById(R.id.checkBox1).performClick();
	}

	private static void assertDoorOpened(SurveyActivity survey) {
		Intent door = shadowOf(survey).peekNextStartedActivity();
		assertEquals(DoorActivity.class.getName(), door.getComponent().getClassName());
		// The door must be opened with sign "left"; follow then runs it.
		assertEquals("left", door.getStringExtra("sign"));
		follow(survey);
	}

	@Test
	public void endOfTourSurveyIsSentThankedForAndOpensTheExitDoor() {
		// the last room of the tour, then on
		NavigationActivity room = openRoom(startApp().get(), 5);
		// Pressing right in the fifth room ends the tour, so the next screen is the survey.
		room.findViewById(R.id.rightBtn).performClick();
		SurveyActivity survey = follow(started(room));
		// The upload count is a baseline, and exactly one new upload must follow the submit.
		int sent = TessServer.uploads("submitdata").size();
		fill(survey, "13800138000");
		survey.findViewById(R.id.submit_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
				"the thanks");
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("评价成功，感谢您对于本馆提出的意见!", shadowOf(thanks).getMessage().toString());
		assertEquals(sent + 1, TessServer.uploads("submitdata").size());
		TessServer.Upload upload = TessServer.uploads("submitdata").get(sent);
		assertEquals("survey", upload.params.get("t"));
		assertTrue(upload.params.get("data").contains("\"phone\":\"13800138000\""));
		assertTrue(upload.params.get("data").contains("\"choice7\":1"));
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog click before the next started
		// activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertDoorOpened(survey);
	}

	@Test
	public void moreMenuSurveyRefusesAWrongPhoneAndSkipGoesToTheDoor() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer4));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		SurveyActivity survey = follow(home);
		int sent = TessServer.uploads("submitdata").size();
		// "1380013" has only seven digits, so submit rejects it with a toast.
		fill(survey, "1380013");
		survey.findViewById(R.id.submit_btn).performClick();
		assertEquals("联系电话只能为数字或者是您输入的号码不正确", ShadowToast.getTextOfLatestToast());
		// The always-true wait gives background work a moment to run, so a wrongly started upload
		// would be counted before the assertion.
		waitFor(() -> true, "a moment");
		assertEquals(sent, TessServer.uploads("submitdata").size());
		survey.findViewById(R.id.next_btn).performClick();
		assertDoorOpened(survey);
	}
}
