package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.ar.EasyARActivity;
import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.InitRoom;
import ixmeria.museum.belmerix.net.cn.R;

public class TourTest extends GuideTest {

	/** The tour's rooms: the tour stops without the first (hall) and the last (exit). */
	static final int[] ROOMS = { 111, 102, 121, 103, 131, 104 };
	static final String[] AUDIO = { "502", "503", "504", "505", "506", "507" };

	/** Home's start, then the door, as a first visit does. */
	static NavigationActivity openTour() {
		return openTour(startApp().get());
	}

	static NavigationActivity openTour(HomeActivity home) {
		touch(home.findViewById(R.id.img_start));
		DoorActivity door = follow(home);
		touch(door.findViewById(R.id.img_right));
		NavigationActivity nav = open(shadowOf(door).getNextStartedActivity());
		settle();
		return nav;
	}

	/** The room view that the pager shows now. */
	static InitRoom room(NavigationActivity nav) {
		InitRoom[] rooms = get(nav, "rooms");
		return rooms[((ViewPager) nav.findViewById(R.id.myPager)).getCurrentItem() % 3];
	}

	static View button(NavigationActivity nav, String name) {
		return get(room(nav), name);
	}

	static void assertRoom(NavigationActivity nav, int index) {
		assertEquals(index, ((ViewPager) nav.findViewById(R.id.myPager)).getCurrentItem());
		InitRoom room = room(nav);
		assertEquals(title(ROOMS[index]), ((TextView) get(room, "tvTitle")).getText().toString());
		// the room's own picture (320 x 240, shown whole or sampled down), not the stand-in icon
		Bitmap picture = ((BitmapDrawable) ((ImageView) get(room, "imageView")).getDrawable()).getBitmap();
		assertEquals(320 / 240f, picture.getWidth() / (float) picture.getHeight(), 0.02f);
	}

	static boolean allAudio() {
		for (String a : AUDIO)
			if (!new File(Conf.SDCARD_AUDIO + a).exists())
				return false;
		return true;
	}

	@Test
	public void tourShowsRoomsPlaysEachRoomFromItsOwnPositionAndEndsAtTheSurvey() {
		NavigationActivity nav = openTour();
		Button right = (Button) nav.findViewById(R.id.rightBtn), left = (Button) nav.findViewById(R.id.leftBtn);
		ViewPager pager = (ViewPager) nav.findViewById(R.id.myPager);
		assertRoom(nav, 0);

		// the first room's audio arrives while the visitor is in it
		pump(() -> NavigationActivity.player != null, "the first room's audio");
		NavigationActivity.btnMusic.performClick();
		assertTrue(NavigationActivity.player.isPlaying());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		NavigationActivity.btnMusic.performClick();
		assertFalse(NavigationActivity.player.isPlaying());
		int first = NavigationActivity.player.getCurrentPosition();
		assertTrue(first >= 2000);

		pump(TourTest::allAudio, "every room's audio");
		right.performClick();
		assertRoom(nav, 1);
		NavigationActivity.btnMusic.performClick();
		assertTrue(NavigationActivity.player.isPlaying());
		assertTrue(NavigationActivity.player.getCurrentPosition() < first);
		NavigationActivity.btnMusic.performClick();

		// a swipe back: the first room goes on from where it was paused
		pager.setCurrentItem(0);
		settle();
		assertRoom(nav, 0);
		NavigationActivity.btnMusic.performClick();
		assertTrue(NavigationActivity.player.isPlaying());
		assertEquals(first, NavigationActivity.player.getCurrentPosition());

		for (int i = 1; i < ROOMS.length; i++)
			right.performClick();
		left.performClick();
		assertRoom(nav, ROOMS.length - 2);
		right.performClick();
		assertRoom(nav, ROOMS.length - 1);
		// the last room plays its own audio too
		NavigationActivity.btnMusic.performClick();
		assertTrue(NavigationActivity.player.isPlaying());
		assertEquals(file(Conf.SDCARD_AUDIO + AUDIO[ROOMS.length - 1]), shadowOf(NavigationActivity.player).getDataSource());

		right.performClick();
		Intent survey = shadowOf(nav).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("left", survey.getStringExtra("sign"));
		// the finished tour's progress loop ends with it
		new Instrumentation().callActivityOnDestroy(nav);
		assertFalse(((Handler) get(nav, "handler")).hasCallbacks(get(nav, "updateThread")));
	}

	@Test
	public void roomGridOpensEachOfItsScreens() {
		NavigationActivity nav = openTour();
		Button right = (Button) nav.findViewById(R.id.rightBtn);

		// Bronze Ding: full picture, microscope, questions, message, photo, treasure hunt, map
		press(button(nav, "fullBtn"));
		Intent next = started(nav);
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1112", next.getStringExtra("imageid"));
		assertEquals(title(111), next.getStringExtra("title"));
		press(button(nav, "seeBtn"));
		next = started(nav);
		assertEquals(MicroscopeActivity.class.getName(), next.getComponent().getClassName());
		for (String image : new String[] { "601", "602", "603" })
			assertTrue(new File(Conf.SDCARD + image).exists());
		press(button(nav, "questionBtn"));
		assertEquals(QuestionActivity.class.getName(), started(nav).getComponent().getClassName());
		press(button(nav, "editBtn"));
		next = started(nav);
		assertEquals(LeaveMessageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(111, next.getIntExtra("id", 0));
		button(nav, "photoBtn").performClick();
		next = started(nav);
		assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(111, next.getIntExtra("id", 0));
		button(nav, "treasureBtn").performClick();
		assertEquals(ARGameTempActivity.class.getName(), started(nav).getComponent().getClassName());
		press(button(nav, "mapBtn"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next = started(nav);
		assertEquals(NavigationLoadingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("position", next.getStringExtra("pos"));

		// Ceramics Hall: panorama, and the hall's exhibits
		right.performClick();
		press(button(nav, "panoramaBtn"));
		next = started(nav);
		assertEquals(PanoramaActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4101", next.getStringExtra("imageid"));
		press(button(nav, "exhibitBtn"));
		next = started(nav);
		assertEquals(ListExhibitActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("sign", 0));
		assertEquals("102", next.getStringExtra("parentid"));

		// Blue-and-White Vase: compass
		right.performClick();
		press(button(nav, "cameraBtn"));
		next = started(nav);
		assertEquals(CompassActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("121", next.getStringExtra("id"));

		// Painting Hall: dialer, once its recordings are downloaded
		right.performClick();
		press(button(nav, "phoneBtn"));
		assertEquals(PhoneMusicActivity.class.getName(), started(nav).getComponent().getClassName());
		assertTrue(new File(Conf.SDCARD + query("select file_path from dialer")).exists());

		// Landscape Scroll: AR; the full picture is still the room's own picture after it
		right.performClick();
		press(button(nav, "arBtn"));
		next = started(nav);
		assertEquals(EasyARActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("131", next.getStringExtra("hostplaceid"));
		assertTrue(new File(Conf.SDCARD + "3003.png").exists());
		press(button(nav, "fullBtn"));
		next = started(nav);
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1312", next.getStringExtra("imageid"));
	}

	@Test
	public void autoTourChoiceWorksOnEveryVersionAndOldDevicesGetTheWifiScreen() {
		NavigationActivity nav = openTour();
		View auto = nav.findViewById(R.id.txt_auto_title);
		// a release string of one number, as Android 10 and later report it
		ShadowBuild.setVersionRelease("15");
		press(auto);
		assertEquals(nav.getString(R.string.dialog_auto),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// a device older than Android 4.3 has no Bluetooth LE: the Wi-Fi loading screen
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			press(auto);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(NavigationLoadingActivity2_COPY.class.getName(), started(nav).getComponent().getClassName());
	}

	@Test
	public void roomPicturesAreDownloadedIntoTheFolderTheRoomsReadThemFrom() {
		NavigationActivity nav = openTour();
		ArrayList<String> images = get(nav, "imageArray");
		assertEquals(ROOMS.length, images.size());
		// every room's picture, including rooms not yet shown
		pump(() -> images.stream().allMatch(i -> new File(Conf.SDCARD + i).exists()), "the rooms' pictures in the cache");

		// the same for the tour screens of the automatic tours
		for (Class<?> tour : new Class<?>[] { NavigationActivity2.class, NavigationActivity_ble.class }) {
			for (String i : images)
				new File(Conf.SDCARD + i).delete();
			open(new Intent(nav, tour));
			pump(() -> images.stream().allMatch(i -> new File(Conf.SDCARD + i).exists()),
					tour.getSimpleName() + "'s pictures in the cache");
		}
	}

	@Test
	public void audioFetchedAgainPlaysInTheRoomTheVisitorComesBackTo() {
		HomeActivity home = startApp().get();
		NavigationActivity nav = openTour(home);
		pump(TourTest::allAudio, "every room's audio");
		((Button) nav.findViewById(R.id.rightBtn)).performClick();
		press(button(nav, "homeBtn"));
		assertTrue(nav.isFinishing());

		// the second room's recording was removed from the SD card meanwhile; Home's start goes
		// back into the tour at the room the visitor left
		new File(Conf.SDCARD_AUDIO + AUDIO[1]).delete();
		press(home.findViewById(R.id.img_start));
		NavigationActivity back = open(started(home));
		settle();
		assertRoom(back, 1);
		pump(() -> NavigationActivity.player != null, "the second room's audio");
		NavigationActivity.btnMusic.performClick();
		assertTrue(NavigationActivity.player.isPlaying());
		assertEquals(file(Conf.SDCARD_AUDIO + AUDIO[1]), shadowOf(NavigationActivity.player).getDataSource());
	}

	@Test
	public void bluetoothTourLaysOutThirtyFourRooms() {
		acceptEula(launch());
		// a longer tour: 36 stops, so 34 rooms between the hall and the exit
		for (int i = 0; i < 28; i++)
			MyDatabase.db.execSQL("insert into tourstop (tourstopid, tourid, placeid, sequence) values (?, 1, ?, ?)",
					new Object[] { 100 + i, ROOMS[i % ROOMS.length], 20 + i });
		NavigationActivity_ble ble = open(new Intent(RuntimeEnvironment.getApplication(), NavigationActivity_ble.class));
		settle();
		ImageView[] icons = get(ble, "ivArray");
		assertEquals(34, icons.length);
		for (ImageView icon : icons)
			assertTrue(icon.getParent() != null);
	}

	@Test
	public void toursPlayTheLastRoomAfterTheRightButtonAndReleaseEveryPlayer() {
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		NavigationActivity nav = openTour();
		pump(TourTest::allAudio, "every room's audio");
		((Button) nav.findViewById(R.id.rightBtn)).performClick();
		settle();

		// the Bluetooth tour screens, by the buttons: the right button onto the last room, then its audio
		for (Class<? extends Activity> type : new Class[] { NavigationActivity2.class, NavigationActivity_ble.class }) {
			Activity tour = open(new Intent(nav, type));
			settle();
			while (((ViewPager) tour.findViewById(R.id.myPager)).getCurrentItem() < ROOMS.length - 1)
				((Button) tour.findViewById(R.id.rightBtn)).performClick();
			settle();
			ReflectionHelpers.<Button>getStaticField(type, "btnMusic").performClick();
			MediaPlayer player = ReflectionHelpers.getStaticField(type, "player");
			if (!player.isPlaying()) // a room change leaves the screen's playing flag set: the first press pauses
				ReflectionHelpers.<Button>getStaticField(type, "btnMusic").performClick();
			assertTrue(type.getSimpleName(), player.isPlaying());
			assertEquals(file(Conf.SDCARD_AUDIO + AUDIO[ROOMS.length - 1]), shadowOf(player).getDataSource());
			// the visitor leaves the app there, and the screen closes
			new Instrumentation().callActivityOnPause(tour);
			new Instrumentation().callActivityOnDestroy(tour);
		}
		new Instrumentation().callActivityOnDestroy(nav);
		// the probes, the rooms' players and the last ones are all released (a failed create leaves its player idle)
		for (MediaPlayer player : players)
			assertTrue(shadowOf(player).getState().toString(),
					EnumSet.of(State.END, State.IDLE).contains(shadowOf(player).getState()));
	}
}
