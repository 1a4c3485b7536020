/*
 * Drives Home's daily challenge through QuestionChallengeActivity, QuestionTempActivity and
 * QuestionResultTempActivity. It checks each reply that reaches TessServer's "submitreply"
 * uploads, and it checks that going back to a question keeps its answer. It also checks the score
 * dialog and the three result lists. Other cases edit the question and translation tables before
 * the challenge starts. They cover a missing translation, a three-option question, and replies
 * kept in upload_question when they cannot be sent. Question rows are picked with use = 1, ordered
 * by sequence2, the order the tests expect the challenge to ask them.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

/** The daily challenge from Home: twenty drawn questions, answers kept, the score and the results. */
public class ChallengeTest extends GamesBase {

	private static QuestionChallengeActivity openChallenge() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_question));
		// The activity that Home's question button started is built and returned.
		return follow(home);
	}

	private static QuestionTempActivity start(QuestionChallengeActivity challenge) {
		challenge.findViewById(R.id.challenge).performClick();
		// Pressing the challenge button opens the first question page.
		return follow(started(challenge));
	}

	/**
	 * Builds the text a result line must show. For example, numbers(1, 19, 2) gives "1,3,5,...,19
	 * (10道题)", since (19 - 1) / 2 + 1 = 10.
	 */
	private static String numbers(int from, int to, int step) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i <= to; i += step)
			s.append(s.length() > 0 ? "," : "").append(i);
		return s + " (" + ((to - from) / step + 1) + "道题)";
	}

	/**
	 * Taps the option and waits for its reply at the server; returns what arrived. Uploads run one
	 * after another, so once the app's queued tasks are done this reply is the newest.
	 */
	private static JSONObject answer(Button option) throws Exception {
		// The count is taken before the tap, so the size check below proves this tap added an
		// upload.
		int sent = TessServer.uploads("submitreply").size();
		option.performClick();
		waitFor(tasksDone(), "the reply sent");
		List<TessServer.Upload> replies = TessServer.uploads("submitreply");
		assertTrue(replies.size() > sent);
		// The upload's data parameter holds a JSON array; its first object is this reply.
		return new JSONArray(replies.get(replies.size() - 1).params.get("data")).getJSONObject(0);
	}

	@Test
	public void challengeKeepsAnswersScoresAndListsTheResults() throws Exception {
		QuestionTempActivity q = start(openChallenge());
		for (int k = 0; k < 20; k++) {
			// The counter runs over 30 questions although only 20 are answered; 21 to 30 stay
			// unanswered.
			assertEquals((k + 1) + "/30", ((TextView) q.findViewById(R.id.txt_count)).getText().toString());
			// the odd numbers are answered right, the even ones wrong; each reply arrives as chosen
			Button chosen = QuizTest.option(q, k % 2 == 0);
			JSONObject sent = answer(chosen);
			// Button text is "A. " plus the reply (see the three-option test), so substring(3)
			// leaves exactly the reply that was sent.
			assertEquals(chosen.getText().toString().substring(3), sent.getString("reply"));
			assertEquals(k % 2 == 0 ? "1" : "0", sent.getString("correct"));
			// After question 2 is answered, the test goes back to question 1 once and then returns
			// to 2.
			if (k == 1) {
				// back to the first: its answer is kept and already handed in
				q.findViewById(R.id.btn_Previous).performClick();
				q = follow(q);
				// The green background marks the option kept from the first visit, and the commit
				// button reads as already handed in.
				assertEquals(R.drawable.question_green_btn, background(QuizTest.option(q, true)));
				assertEquals("已提交", ((Button) q.findViewById(R.id.btn_Commit)).getText().toString());
				q.findViewById(R.id.btn_Next).performClick();
				q = follow(q);
				// Question 2's wrong option is tapped again on the return, before moving on to 3.
				QuizTest.option(q, false).performClick();
			}
			// The 20th question gets no Next; the challenge is handed in from there.
			if (k < 19) {
				q.findViewById(R.id.btn_Next).performClick();
				q = follow(q);
			}
		}
		q.findViewById(R.id.btn_Commit_title).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the score dialog appear after the confirmation.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("你回答得还不错！", shadowOf(score).getTitle().toString());
		// The ten questions with odd numbers were answered right, so the score is 10.
		assertTrue(shadowOf(score).getMessage().toString().contains("答对:10题"));
		// The negative button of the score dialog leads to the result page that follows from q.
		score.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		QuestionResultTempActivity result = follow(q);
		// txt1 lists the right answers (1 to 19 odd), txt2 the wrong ones (2 to 20 even), and txt3
		// the ten never answered (21 to 30).
		assertEquals(numbers(1, 19, 2), ((TextView) result.findViewById(R.id.txt1)).getText().toString());
		assertEquals(numbers(2, 20, 2), ((TextView) result.findViewById(R.id.txt2)).getText().toString());
		assertEquals(numbers(21, 30, 1), ((TextView) result.findViewById(R.id.txt3)).getText().toString());
	}

	@Test
	public void challengeQuestionWithoutTranslationKeepsItsOwnText() {
		QuestionChallengeActivity challenge = openChallenge();
		String first = column("select questionid from question where use = 1 order by sequence2").get(0);
		String[] texts = rows("select question, reply1 from question where questionid = ?", first).get(0);
		// Removes the translations of the first question's text and of its first option, so the
		// page must show both untranslated.
		MyDatabase.db.execSQL("delete from translation where original in (?, ?)", texts);
		QuestionTempActivity q = start(challenge);
		assertEquals("1." + texts[0], ((TextView) q.findViewById(R.id.question)).getText().toString());
		assertEquals("A. " + texts[1], ((Button) q.findViewById(R.id.A)).getText().toString());
		// The question row must still exist after being shown.
		assertEquals(Arrays.asList(first), column("select questionid from question where questionid = ?", first));
	}

	@Test
	public void challengeRepliesThatCannotBeSentAreKeptForTheNextStart() {
		QuestionTempActivity q = start(openChallenge());
		// From here the replies must fail to reach the server, so the app has to store them
		// locally.
		TessServer.forgetDevices();
		for (int k = 0; k < 2; k++) {
			QuizTest.option(q, true).performClick();
			q.findViewById(R.id.btn_Next).performClick();
			q = follow(q);
		}
		waitFor(() -> rows("select * from upload_question").size() == 2, "both replies kept");
		// The two kept rows must be exactly the first two questions by sequence2, compared in
		// questionid order.
		assertEquals(column("select questionid from question where use = 1 and sequence2 <= 2 order by questionid"),
				column("select questionid from upload_question order by questionid"));
	}

	@Test
	public void challengeQuestionWithThreeOptionsIsAsked() {
		QuestionChallengeActivity challenge = openChallenge();
		String first = column("select questionid from question where use = 1 order by sequence2").get(0);
		// An empty reply4 with reply3 set makes a question with three options, so button D must be
		// GONE.
		MyDatabase.db.execSQL("update question set reply3 = 'Clay', reply4 = '' where questionid = ?", new String[] { first });
		QuestionTempActivity q = start(challenge);
		assertEquals("C. Clay", ((Button) q.findViewById(R.id.C)).getText().toString());
		assertEquals(View.GONE, q.findViewById(R.id.D).getVisibility());
		assertEquals(Arrays.asList(first), column("select questionid from question where questionid = ?", first));
	}
}
