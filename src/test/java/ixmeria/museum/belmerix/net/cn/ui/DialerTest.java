/*
 * Tests PhoneMusicActivity's keypad, where dialing a number plays that number's recording from the
 * app cache. It checks the digits shown, the key sounds, how call and end work, an unknown number,
 * a recording that will not open, and an empty dialer table. Before each test the media player
 * shadows are set so any source can play, and every MediaPlayer created is recorded in players.
 * The newest player is therefore the last one in that list.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.R;

public class DialerTest extends OnSite {
	/**
	 * Filled by the create listener in soundsPlay, in the order the players are created.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void soundsPlay() {
		// the host's part: every sound the app opens can be played (3 s long)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The button in this view tree that shows the given picture. */
	private static View buttonShowing(View v, int drawable) {
		// Searches depth-first and returns the parent of the first ImageView drawn from the
		// resource, or null when none is found.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable)
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = buttonShowing(((ViewGroup) v).getChildAt(i), drawable);
				if (b != null)
					return b;
			}
		return null;
	}

	/**
	 * The keys are pressed in the order given, so press(d, one, zero, one) dials 101.
	 */
	private static void press(Activity a, int... keys) {
		for (int key : keys)
			press(a.findViewById(key));
	}

	private static String shown(Activity a) {
		return ((TextView) a.findViewById(R.id.txt_name)).getText().toString();
	}

	@Test
	public void thePlacesPhoneDialsItsRecordings() {
		ActivityController<NavigationActivity> tour = openTour(startApp());
		// Three clicks on rightBtn bring the tour to the Painting Hall, whose phone button is used
		// next.
		for (int i = 0; i < 3; i++)
			tour.get().findViewById(R.id.rightBtn).performClick();
		AutoTourTest.showsRoom(tour.get(), "书画馆");
		View phone = buttonShowing(AutoTourTest.currentRoom(tour.get()), R.drawable.hide_phone);
		int before = players.size();
		press(phone);
		ActivityController<PhoneMusicActivity> dialer = open(tour, PhoneMusicActivity.class, "the keypad");
		// The recording of number 101 must already be in the app cache before dialing.
		assertTrue(new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/1340787884_5Ak.mp3").exists());
		PhoneMusicActivity d = dialer.get();

		// digits sound (the keypad's twelve players: 1-9, call, 0, end; the tour may make players meanwhile) and show
		MediaPlayer[] keys = ReflectionHelpers.getField(d, "mMediaPlayers");
		press(d, R.id.one, R.id.zero, R.id.one);
		assertEquals("101", shown(d));
		assertTrue(keys[0].isPlaying() && keys[10].isPlaying() && !keys[5].isPlaying());

		// call plays the number's recording
		press(d, R.id.call);
		MediaPlayer call = players.get(players.size() - 1);
		// More than 13 new players: the keypad's twelve plus the call, with the tour free to add
		// more.
		assertTrue(players.size() > before + 13);
		assertTrue(call.isPlaying());
		// The call player's source must be the cached file of 101.
		assertEquals(DataSource.toDataSource(d, Uri.parse("/data/data/ixmeria.museum.belmerix.net.cn/cache/1340787884_5Ak.mp3")),
				shadowOf(call).getDataSource());
		// After the call, the display shows the recording's name instead of the digits.
		assertEquals("欢迎", shown(d));

		// end stops it and erases the number
		press(d, R.id.end);
		assertFalse(call.isPlaying());
		assertEquals("", shown(d));

		// an unknown number shows its error
		press(d, R.id.nine, R.id.nine, R.id.call);
		assertEquals(d.getString(R.string.phone_error), shown(d));
	}

	@Test
	public void aKeyBuzzesOnceACallAgainReplacesTheRecordingAndAMissingOneIsNoMatch() {
		startApp();
		PhoneMusicActivity d = Robolectric.buildActivity(PhoneMusicActivity.class).setup().get();
		press(d, R.id.one, R.id.zero, R.id.one);
		Vibrator vib = (Vibrator) d.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat of -1 means the vibration pattern does not loop, so a key buzzes once.
		assertEquals(-1, shadowOf(vib).getRepeat());

		press(d, R.id.call);
		MediaPlayer first = players.get(players.size() - 1);
		press(d, R.id.call);
		MediaPlayer again = players.get(players.size() - 1);
		// A second call releases the first player, leaving it in END, and starts a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(again.isPlaying());
		press(d, R.id.end);

		// 102's recording cannot be opened: the keypad says so and stays
		ShadowMediaPlayer.addException(DataSource.toDataSource(d,
				Uri.parse("/data/data/ixmeria.museum.belmerix.net.cn/cache/1340787950_VAQ.mp3")), new IOException("gone"));
		press(d, R.id.one, R.id.zero, R.id.two, R.id.call);
		assertEquals(d.getString(R.string.phone_error), shown(d));
	}

	@Test
	public void anEmptyDialerTableOpensAndClosesTheKeypad() {
		startApp();
		// With no dialer rows, the keypad must still be created and torn down without error.
		MyDatabase.db.execSQL("delete from dialer");
		ActivityController<PhoneMusicActivity> dialer = Robolectric.buildActivity(PhoneMusicActivity.class).setup();
		dialer.pause().stop().destroy();
		assertTrue(dialer.get().isDestroyed());
	}
}
