/*
 * Tests for the quiz of the tour's last room, which is opened from Home through the room's
 * question button. Each question screen starts the next one. rightAnswer finds the shown
 * question's reply through the translation table, and option picks a shown button by comparing its
 * text with that reply. The tests check each reply's sound and button colours, the replies that
 * reach the test server, replies kept in upload_question when sending fails, questions with blank
 * options being skipped, and the final score dialog.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

/** The quiz of a room: its questions one after another, each reply sent, the score at the end. */
public class QuizTest extends GamesBase {

	// The Jade Hall (placeid 104), the last room of the tour, has six questions (ids 1 to 6).
	private static final int ROOM_104 = 5;
	/**
	 * The up to eight option buttons in A to H order; option scans them in this order, so the
	 * first button that fits is the one returned.
	 */
	static final int[] OPTIONS = { R.id.A, R.id.B, R.id.C, R.id.D, R.id.E, R.id.F, R.id.G, R.id.H };

	/**
	 * Room index 5 of the tour is the Jade Hall; its question button starts the first question
	 * screen, which this method follows.
	 */
	static QuestionActivity openQuiz(HomeActivity home) {
		NavigationActivity room = openRoom(home, ROOM_104);
		touch(GamesBase.button(room, R.drawable.hide_question));
		return follow(started(room));
	}

	/** The right answer of the question a screen shows ("n.text"), as the content has it. */
	static String rightAnswer(android.app.Activity quiz) {
		// The leading number is stripped, so "1.Which stone..." becomes "Which stone..."; the
		// query then finds the question whose translated text matches and returns the translation
		// of its reply, and get(0) fails if nothing matches.
		String shown = ((TextView) quiz.findViewById(R.id.question)).getText().toString().replaceFirst("^\\d+\\.", "");
		return column("select t.chinese from question join translation as q on q.original = question"
				+ " join translation as t on t.original = reply where q.chinese = ?", shown).get(0);
	}

	/** The shown option whose text is (or, with right false, is not) the right answer. */
	static Button option(android.app.Activity quiz, boolean right) {
		String answer = rightAnswer(quiz);
		for (int i = 0; i < OPTIONS.length; i++) {
			Button b = (Button) quiz.findViewById(OPTIONS[i]);
			// Each label takes three characters, as in "A. Quartz", so substring(3) leaves
			// "Quartz"; buttons that are GONE are not shown and are skipped.
			if (b.isShown() && b.getText().toString().substring(3).equals(answer) == right)
				return b;
		}
		throw new AssertionError("no such option");
	}

	/**
	 * A sound counts as playing only if a player with that raw resource is in the STARTED state.
	 */
	private static boolean playing(List<ShadowMediaPlayer> players, int sound) {
		for (ShadowMediaPlayer p : players)
			if (p.getSourceResId() == sound && p.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}

	@Test
	public void roomQuizAsksEachQuestionWithSoundAndColoursSendsEachReplyAndScores() {
		List<ShadowMediaPlayer> players = sounds();
		QuestionActivity quiz = openQuiz(startApp().get());
		int sent = TessServer.uploads("submitreply").size();
		List<String> questions = new ArrayList<String>();
		for (int k = 0; k < 6; k++) {
			assertEquals((k + 1) + "/6", ((TextView) quiz.findViewById(R.id.txt_count)).getText().toString());
			// With k equal to 1 (the second question), chosen is a wrong option; every other
			// question is answered right.
			Button right = option(quiz, true), chosen = option(quiz, k != 1);
			chosen.performClick();
			// the second is answered wrong: its own sound, red, and the right one green
			assertTrue(playing(players, k != 1 ? R.raw.right : R.raw.error));
			assertFalse(playing(players, k != 1 ? R.raw.error : R.raw.right));
			assertEquals(k != 1 ? R.drawable.question_green_btn : R.drawable.question_red_btn, background(chosen));
			assertEquals(R.drawable.question_green_btn, background(right));
			// For example, with sent = 0 and k = 0 the test waits for one reply, so the reply to
			// question k is at index n - 1.
			int n = sent + k + 1;
			waitFor(() -> TessServer.uploads("submitreply").size() == n, "the reply sent");
			// Takes the questionid out of the data parameter, with or without quotes: data
			// containing "questionid":"3" gives "3".
			questions.add(TessServer.uploads("submitreply").get(n - 1).params.get("data").replaceAll(".*\"questionid\":\"?(\\d+).*", "$1"));
			// No next question is followed after the sixth, since the score dialog comes after it.
			if (k < 5)
				quiz = follow(started(quiz));
		}
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), questions);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
				"the score");
		AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("互动问答结果：", shadowOf(score).getTitle().toString());
		assertEquals("共6题,答对5题.", shadowOf(score).getMessage().toString());
	}

	@Test
	public void questionWithoutTranslationKeepsItsOwnText() {
		HomeActivity home = startApp().get();
		// Removing these translations makes the screen show the original question and option
		// texts.
		MyDatabase.db.execSQL("delete from translation where original in ('Which stone is the Jade Hall about?', 'Quartz')");
		QuestionActivity quiz = openQuiz(home);
		assertEquals("1.Which stone is the Jade Hall about?", ((TextView) quiz.findViewById(R.id.question)).getText().toString());
		assertEquals("A. Quartz", ((Button) quiz.findViewById(R.id.A)).getText().toString());
		assertEquals(Arrays.asList("1"), column("select questionid from question where questionid = 1"));
	}

	@Test
	public void replyThatCannotBeSentIsKeptForTheNextStart() {
		sounds();
		QuestionActivity quiz = openQuiz(startApp().get());
		// Once the server forgets the devices, the two replies are expected in upload_question and
		// not on the server.
		TessServer.forgetDevices();
		for (int k = 0; k < 2; k++) {
			option(quiz, true).performClick();
			quiz = follow(started(quiz));
		}
		waitFor(() -> rows("select * from upload_question").size() == 2, "both replies kept");
		assertEquals(Arrays.asList("1", "2"), column("select questionid from upload_question order by questionid"));
	}

	@Test
	public void threeOptionsAreAskedAndQuestionsWithBlankOptionsAreSkippedToTheScore() {
		sounds();
		HomeActivity home = startApp().get();
		// the first question has three options, the third two blank ones, the last (sixth) one
		MyDatabase.db.execSQL("update question set reply4 = '' where questionid = 1");
		MyDatabase.db.execSQL("update question set reply1 = '', reply2 = '' where questionid = 3");
		MyDatabase.db.execSQL("update question set reply1 = '' where questionid = 6");
		QuestionActivity quiz = openQuiz(home);
		assertTrue(quiz.findViewById(R.id.C).isShown());
		assertEquals(View.GONE, quiz.findViewById(R.id.D).getVisibility());
		for (int k = 0; k < 4; k++) {
			option(quiz, true).performClick();
			quiz = follow(started(quiz));
			// After question 2, the screen that opens (question 3) itself starts question 4 and
			// nothing after it.
			if (k == 1) {
				// the third gives way to the fourth, opened once
				QuestionActivity skipped = quiz;
				quiz = follow(skipped);
				assertNull(shadowOf(skipped).getNextStartedActivity());
			}
		}
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
				"the score");
		assertEquals("共4题,答对4题.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Questions 3 and 6 are no longer in the question table once they are skipped.
		assertEquals(Arrays.asList("1", "2", "4", "5"), column("select questionid from question where placeid = 104 order by questionid"));
	}
}
