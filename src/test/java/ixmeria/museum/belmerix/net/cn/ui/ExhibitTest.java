/*
 * Checks the exhibit page as it is reached from the hall list, a map marker and a beacon intent,
 * and what its buttons start: audio, provider screens, sharing and the full picture. Screens are
 * opened with GuideTest's open and pumped until their downloads show. The place's title, text and
 * picture are read back from the app's database through query for comparison. The SD card and
 * media player are GuideTest's fake ones, so an audio file counts as playable once it is on disk.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.net.belmerix.ar.EasyARActivity;
import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

public class ExhibitTest extends GuideTest {

	/** The page for a place as a list row, a map marker or a beacon opens it. */
	static ExhibitActivity exhibit(int placeid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ExhibitActivity.class);
		// The id travels as a string here, unlike the int id the message screen receives.
		i.putExtra("id", "" + placeid);
		i.putExtra("title", title(placeid));
		return open(i);
	}

	static void assertPage(ExhibitActivity page, int placeid) {
		assertEquals(title(placeid), ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(query("select chinese from place join translation on original = description where placeid = ?", "" + placeid),
				((TextView) page.findViewById(R.id.txt_info)).getText().toString());
		ImageView pic = (ImageView) page.findViewById(R.id.img_pic);
		// The picture arrives after a download, so the page is pumped until the view is visible
		// with a bitmap, which must then be 320 pixels wide.
		pump(() -> pic.getVisibility() == View.VISIBLE && pic.getDrawable() instanceof BitmapDrawable, "the picture");
		assertEquals(320, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
	}

	static void tap(ExhibitActivity page, String button) {
		// Reads the view by reflection from the page's field of that name, then taps it.
		press((View) get(page, button));
	}

	@Test
	public void exhibitFromTheListShowsItsPageAndPlaysItsAudioOnceDownloaded() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer1));
		ListExhibitActivity halls = follow(home);
		ArrayList<String> titles = get(halls, "arrTitle");
		ListView list = (ListView) halls.findViewById(R.id.list);
		// a hall opens its exhibits; an exhibit opens its page
		list.performItemClick(null, titles.indexOf(title(101)), 0);
		// Runs the looper so the hall's click has filled titles with its exhibits before the
		// exhibit's index is looked up.
		settle();
		list.performItemClick(null, titles.indexOf(title(111)), 0);
		ExhibitActivity page = open(shadowOf(halls).getNextStartedActivity());
		assertPage(page, 111);

		View music = page.findViewById(R.id.ll_music);
		pump(() -> music.getVisibility() == View.VISIBLE, "the music bar");
		// Once the music bar is up the audio file exists, so the fake player accepts it and can
		// start.
		page.findViewById(R.id.img_musicControl).performClick();
		MediaPlayer player = get(page, "player");
		assertTrue(player.isPlaying());
		assertEquals(file(Conf.SDCARD + "502"), shadowOf(player).getDataSource());
	}

	@Test
	public void aPagePlayingCachedAudioReleasesItsPlayersWhenItCloses() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer the app creates from here on, so each one's state can be
		// checked at the end.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		acceptEula(launch());
		ExhibitActivity first = exhibit(111);
		pump(() -> first.findViewById(R.id.ll_music).getVisibility() == View.VISIBLE, "the downloaded audio");

		// the audio is in the cache now; the page opened again plays it from there
		players.clear();
		Intent i = new Intent(first, ExhibitActivity.class).putExtra("id", "111").putExtra("title", title(111));
		// Built and driven by hand rather than through open, so the test itself runs pause, stop
		// and destroy.
		ActivityController<ExhibitActivity> page = Robolectric.buildActivity(ExhibitActivity.class, i).create().start()
				.postCreate(null).resume();
		page.get().findViewById(R.id.img_musicControl).performClick();
		assertTrue(players.get(players.size() - 1).isPlaying());
		page.pause().stop().destroy();
		// END is the state a released player reaches; a player left unreleased stays in an earlier
		// state and fails here.
		for (MediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void exhibitFromAMapMarkerAndFromABeacon() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_map));
		ListMapsActivity maps = follow(home);
		((ListView) maps.findViewById(R.id.list)).performItemClick(null, 0, 0);
		MapActivity map = follow(maps);
		// The markers array stays null until the map has loaded its places.
		pump(() -> get(map, "img_overlays") != null, "the map's markers");
		ArrayList<String> places = get(map, "arrPlaceid");
		ImageView[] markers = get(map, "img_overlays");
		// Markers follow arrPlaceid's order, so the index of "111" picks place 111's marker.
		markers[places.indexOf("111")].performClick();
		assertPage(open(shadowOf(map).getNextStartedActivity()), 111);

		// the beacon service sends the collected flag as a number
		Intent beacon = new Intent(home, ExhibitActivity.class);
		beacon.putExtra("id", "121");
		beacon.putExtra("title", title(121));
		beacon.putExtra("collect", 0);
		// A start from outside an activity needs NEW_TASK; the page must still show place 121 this
		// way.
		beacon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		assertPage(open(beacon), 121);
	}

	@Test
	public void providerButtonsOpenTheirScreens() {
		acceptEula(launch());
		ExhibitActivity page = exhibit(111);
		tap(page, "img_micro");
		assertEquals(MicroscopeActivity.class.getName(), started(page).getComponent().getClassName());
		tap(page, "img_edit");
		Intent next = started(page);
		assertEquals(LeaveMessageActivity.class.getName(), next.getComponent().getClassName());
		// The message screen gets the place id as an int, the compass below as a string.
		assertEquals(111, next.getIntExtra("id", 0));

		// Each following place is one whose page shows the provider button tapped next.
		page = exhibit(101);
		tap(page, "img_ar");
		assertEquals(EasyARActivity.class.getName(), started(page).getComponent().getClassName());
		page = exhibit(103);
		tap(page, "img_phone");
		assertEquals(PhoneMusicActivity.class.getName(), started(page).getComponent().getClassName());
		page = exhibit(121);
		tap(page, "img_compass");
		next = started(page);
		assertEquals(CompassActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("121", next.getStringExtra("id"));
		page = exhibit(102);
		tap(page, "img_panorama");
		next = started(page);
		assertEquals(PanoramaActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4101", next.getStringExtra("imageid"));
	}

	/** The picture and text that a share chooser hands on, checked against the place's picture. */
	static void assertShared(Intent chooser, int placeid, String text) throws IOException {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(stream);
		// another app gets a content:// link it may read, not a path into the app's private folder
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String picture = query("select imageid1 from place where placeid = ?", "" + placeid);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
			// Both sides are read whole and must match the file named by the place's imageid1
			// under Conf.SDCARD; try-with-resources closes the provider's stream.
			assertTrue(Arrays.equals(Files.readAllBytes(new File(Conf.SDCARD + picture).toPath()), in.readAllBytes()));
		}
	}

	@Test
	public void sharingAPlaceGivesTheChooserItsPictureAndText() throws IOException {
		HomeActivity home = startApp().get();
		ExhibitActivity page = exhibit(111);
		assertPage(page, 111);
		tap(page, "img_share");
		String info = ((TextView) page.findViewById(R.id.txt_info)).getText().toString();
		// The shared text is the title, a newline, then the description as shown.
		assertShared(started(page), 111, title(111) + "\n" + info);

		// the same from a tour room's grid
		NavigationActivity nav = TourTest.openTour(home);
		// Waits for the room's picture file, which must be on disk before the grid's share can
		// hand it on.
		pump(() -> new File(Conf.SDCARD + "1112").exists(), "the room's picture");
		press(TourTest.button(nav, "shareBtn"));
		assertShared(started(nav), 111, title(111) + "\n"
				+ query("select chinese from place join translation on original = description where placeid = 111"));

		// the link serves the cache folder (/data/data/<package>/cache) only, not the app's database
		assertTrue(new File(MyDatabase.db.getPath()).exists());
		// A content URI whose path climbs with ".." segments to the database file must fail to
		// open, although the line above shows the file exists.
		assertThrows(FileNotFoundException.class, () -> RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse("content://ixmeria.museum.belmerix.net.cn.files/../../../.." + MyDatabase.db.getPath())));
	}

	@Test
	public void afterAnArTapFullPictureAndShareKeepThePlacesOwnPicture() throws IOException {
		acceptEula(launch());
		ExhibitActivity page = exhibit(131);
		assertPage(page, 131);
		tap(page, "img_ar");
		assertEquals(EasyARActivity.class.getName(), started(page).getComponent().getClassName());

		page.findViewById(R.id.img_pic).performClick();
		Intent full = started(page);
		// The picture tap opens MapActivity with the image id this test expects for place 131.
		assertEquals(MapActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("1312", full.getStringExtra("imageid"));
		tap(page, "img_share");
		String info = ((TextView) page.findViewById(R.id.txt_info)).getText().toString();
		// Even after the AR tap, the share carries place 131's own picture.
		assertShared(started(page), 131, title(131) + "\n" + info);
	}

	@Test
	public void roomAudioButtonPlaysTheCopyTheExhibitPageDownloaded() {
		HomeActivity home = startApp().get();
		NavigationActivity nav = TourTest.openTour(home);
		// The tour downloads every room's audio first; the exhibit page then downloads its own
		// copy.
		pump(TourTest::allAudio, "every room's audio");
		ExhibitActivity page = exhibit(121);
		pump(() -> page.findViewById(R.id.ll_music).getVisibility() == View.VISIBLE, "the exhibit's audio");

		// the SD card lost the vase's recording; the copy of the exhibit page is still there
		new File(Conf.SDCARD_AUDIO + "504").delete();
		// Two right taps move the tour two rooms on, to the room whose recording was deleted.
		android.widget.Button right = (android.widget.Button) nav.findViewById(R.id.rightBtn);
		right.performClick();
		right.performClick();
		press(TourTest.button(nav, "audioBtn"));
		assertTrue(NavigationActivity.player.isPlaying());
		// With the audio folder's file gone, the player must use the copy under Conf.SDCARD.
		assertEquals(file(Conf.SDCARD + "504"), shadowOf(NavigationActivity.player).getDataSource());
	}

	/** On a low-density screen (font scale 0.75) the page's texts keep their sizes. */
	@Test
	@Config(qualifiers = "ldpi")
	public void lowDensityScreenShowsThePageTextsAtTheirSizes() {
		acceptEula(launch());
		ExhibitActivity page = exhibit(131);
		// getTextSize is in pixels; the delta of 1 allows for rounding.
		assertEquals(40, ((TextView) page.findViewById(R.id.txt_title)).getTextSize(), 1);
		assertEquals(33, ((TextView) page.findViewById(R.id.txt_info)).getTextSize(), 1);
	}
}
