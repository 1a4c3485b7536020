/*
 * Exercises the AR treasure hunt. The hunt's state lives in the ar table (treasure, use, success,
 * sequence, upload_success) and in the "treasureDate" preference. The tests read that state with
 * column and rewrite it directly to stage an earlier day's hunt. find drives one search: it
 * touches search, follows into EasyARActivity, shows it the treasure's picture from
 * CreateARFile.ARPath, waits for it to finish, and hands its result back to the hunt. It returns
 * the dialog the hunt then shows. Grid slots are taken from PICTURES and NAMES by the treasure's
 * index in drawn().
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.net.belmerix.ar.CreateARFile;
import cn.net.belmerix.ar.EasyARActivity;
import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.R;
import tess.TessServer;

/** The AR treasure hunt: six treasures drawn and shown, found one by one through the camera. */
public class TreasureHuntTest extends GamesBase {

	/**
	 * The six grid slots in display order; slot k belongs to the k-th row of drawn().
	 */
	private static final int[] PICTURES = { R.id.IB1, R.id.IB2, R.id.IB3, R.id.IB4, R.id.IB5, R.id.IB6 };
	private static final int[] NAMES = { R.id.TV1, R.id.TV2, R.id.TV3, R.id.TV4, R.id.TV5, R.id.TV6 };

	/** The treasures of the hunt, in the order of its grid. */
	private static List<String> drawn() {
		// use = 1 marks the drawn treasures, and ordering by sequence gives their grid order.
		return column("select tagimageid1 from ar where treasure = 1 and use = 1 order by sequence");
	}

	private static void assertSixShown(ARGameTempActivity game) {
		// Exactly six treasures must be drawn, each with a picture and a non-empty name in its
		// slot.
		assertEquals(6, drawn().size());
		for (int i = 0; i < 6; i++) {
			assertNotNull(((BitmapDrawable) ((ImageView) game.findViewById(PICTURES[i])).getDrawable()).getBitmap());
			assertTrue(((TextView) game.findViewById(NAMES[i])).getText().length() > 0);
		}
	}

	/** Search, the camera shown the treasure's picture, and the result handed back to the hunt. */
	private static Dialog find(ARGameTempActivity game, String tag) {
		touch(game.findViewById(R.id.img_search));
		// The intent is only peeked, not consumed, so follow can still start it and receiveResult
		// can pair the result with it as the request.
		Intent search = shadowOf(game).peekNextStartedActivity();
		EasyARActivity ar = follow(game);
		show(ar, CreateARFile.ARPath + tag + ".png");
		// The AR screen finishes once it recognises the picture; its result code and intent are
		// then delivered to the hunt.
		waitFor(ar::isFinishing, "the treasure recognised");
		shadowOf(game).receiveResult(search, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void homeHuntFindsEachTreasureAndAllOfThemEndTheHunt() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_game));
		ARGameTempActivity game = follow(started(home));
		// every treasure's picture is there, whichever six are drawn
		for (String tag : column("select tagimageid1 from ar where treasure = 1"))
			assertTrue(tag, new File(CreateARFile.ARPath + tag + ".png").exists());
		assertSixShown(game);
		List<String> drawn = drawn();
		// A baseline of "submittreasure" uploads, and exactly one more is expected after the hunt
		// is won.
		int wins = TessServer.uploads("submittreasure").size();

		for (int k = 0; k < 6; k++) {
			Dialog d = find(game, drawn.get(k));
			// A found treasure's picture gets a colour filter.
			assertNotNull(((ImageView) game.findViewById(PICTURES[k])).getColorFilter());
			if (k < 5) {
				// The first find shows info_1 and later finds show info_2. tv2 counts the
				// treasures left, 5 - k: after the first find (k = 0) it reads info_3 + "5" +
				// info_4.
				assertEquals(game.getString(k == 0 ? R.string.ar_dialog_info_1 : R.string.ar_dialog_info_2), text(d, R.id.tv1));
				assertEquals(game.getString(R.string.ar_dialog_info_3) + (5 - k) + game.getString(R.string.ar_dialog_info_4),
						text(d, R.id.tv2));
				d.findViewById(R.id.btn).performClick();
				// While treasures remain, closing the dialog starts no other screen.
				assertNull(shadowOf(game).getNextStartedActivity());
			} else {
				assertEquals("恭喜您，已经找到以上全部展品!", text(d, R.id.tv2));
				d.findViewById(R.id.btn).performClick();
				// After the sixth find the dialog's button leads back to Home.
				assertEquals(HomeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// the win reaches the server, and the hunt's first treasure row keeps that it was sent
		waitFor(() -> column("select arid from ar where upload_success = 1").size() == 1, "the win sent");
		assertEquals(wins + 1, TessServer.uploads("submittreasure").size());
		// The win is recorded on the first row returned for treasure = 1.
		assertEquals(column("select arid from ar where treasure = 1").get(0), column("select arid from ar where upload_success = 1").get(0));
		// the next hunt starts afresh
		assertEquals(Arrays.asList(), column("select arid from ar where use = 1 or success = 1"));
	}

	@Test
	public void roomTreasureButtonOpensTheHuntReadyToSearch() {
		NavigationActivity room = openRoom(startApp().get(), 1);
		// The room's treasure button is found by its drawable rather than by an id.
		GamesBase.button(room, R.drawable.hide_treasure).performClick();
		ARGameTempActivity game = follow(started(room));
		assertSixShown(game);
		// The fourth slot is found first, and the dialog still shows info_1 because this is the
		// hunt's first find.
		Dialog d = find(game, drawn().get(3));
		assertNotNull(((ImageView) game.findViewById(PICTURES[3])).getColorFilter());
		assertEquals(game.getString(R.string.ar_dialog_info_1), text(d, R.id.tv1));
	}

	@Test
	public void newDayStartsANewHunt() {
		HomeActivity home = startApp().get();
		// yesterday's hunt: every treasure in use, in some order, all found
		MyDatabase.db.execSQL("update ar set use = 1, success = 1, sequence = arid where treasure = 1");
		// A treasureDate in the past makes opening the game start a new hunt. The new hunt must
		// renumber the drawn sequences 1 to 6, clear every success, and leave no picture filtered.
		prefs().edit().putString("treasureDate", "2000,1,1").commit();
		touch(home.findViewById(R.id.img_game));
		ARGameTempActivity game = follow(started(home));
		assertSixShown(game);
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"),
				column("select sequence from ar where use = 1 order by sequence"));
		assertEquals(Arrays.asList(), column("select arid from ar where success = 1"));
		for (int id : PICTURES)
			assertNull(((ImageView) game.findViewById(id)).getColorFilter());
	}

	@Test
	public void huntOfFourTreasuresOpensAndClosesTheirPictures() {
		HomeActivity home = startApp().get();
		// Deleting the treasure rows above arid 14 leaves a smaller hunt, and its fifth frame fl5
		// stays invisible.
		MyDatabase.db.execSQL("delete from ar where treasure = 1 and arid > 14");
		touch(home.findViewById(R.id.img_game));
		ARGameTempActivity game = follow(started(home));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.fl5).getVisibility());
		game.findViewById(R.id.IB1).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.LLImage).getVisibility());
		// With a picture open, the back key is consumed: it closes the picture, makes IB4
		// clickable again and leaves the screen running.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.findViewById(R.id.IB4).isClickable());
		assertFalse(game.isFinishing());
	}

	@Test
	public void olderHuntScreenStartsTheDayAfreshAndEndsWithItsFourTreasures() {
		startApp();
		// four treasures, drawn and all found yesterday, and no list file yet
		MyDatabase.db.execSQL("delete from ar where treasure = 1 and arid > 14");
		MyDatabase.db.execSQL("update ar set use = 1, success = 1, sequence = arid where treasure = 1");
		prefs().edit().putString("treasureDate", "2000,1,1").commit();
		// The stored list file is deleted, so the older screen must build its list afresh.
		new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/ar_game.xml").delete();
		ARGameActivity game = Robolectric.buildActivity(ARGameActivity.class).setup().get();
		for (int id : PICTURES)
			assertNull(((ImageView) game.findViewById(id)).getColorFilter());
		for (int k = 0; k < 4; k++) {
			touch(game.findViewById(R.id.img_search));
			// Each search is answered with RESULT_OK and the index k of the treasure found.
			shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("index", k));
		}
		// After four finds the success screen opens, showing slot 4 and hiding slots 5 and 6.
		ARGameSuccessActivity done = follow(game);
		for (int id : new int[] { R.id.ib5, R.id.ib6 })
			assertEquals(View.INVISIBLE, done.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, done.findViewById(R.id.ib4).getVisibility());
	}
}
