package ixmeria.museum.belmerix.net.cn.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.ar.CreateARFile;
import cn.net.belmerix.ar.EasyARActivity;
import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

/** What the game, quiz and survey tests share: rooms, the camera, the sounds, the database. */
public abstract class GamesBase extends AppTest {

	/** A fresh install has none of the AR pictures and audio an earlier test left on the storage. */
	@Before
	public void freshStorage() {
		delete(new File(CreateARFile.ARPath));
		delete(new File(Conf.SDCARD_AUDIO));
	}

	/** The tours this test opened stop their updaters and timers, also those that their finished downloads restart. */
	@After
	public void endTasks() {
		quiet();
		pump(tasksDone(), "the app's background tasks");
		quiet();
		tours.clear();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The rows of a query, each as its columns' texts. */
	protected static List<String[]> rows(String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = MyDatabase.db.rawQuery(sql, args);
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getString(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	protected static List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		for (String[] row : rows(sql, args))
			values.add(row[0]);
		return values;
	}

	private static final List<NavigationActivity> tours = new ArrayList<NavigationActivity>();

	/**
	 * Opens the tour from Home at the given room, as a visitor who stopped there last time, and
	 * waits until its downloads (pictures, the rooms' audio) are done. Then the tour's audio
	 * progress updater and its polling timer are stopped, so that neither keeps posting to the main
	 * looper while the test goes on.
	 */
	protected static NavigationActivity openRoom(HomeActivity home, int room) {
		prefs().edit().putInt("count", room).commit();
		touch(home.findViewById(R.id.img_start));
		NavigationActivity tour = Robolectric.buildActivity(NavigationActivity.class,
				shadowOf(home).getNextStartedActivity()).create().start().postCreate(null).resume().get();
		tours.add(tour);
		pump(tasksDone(), "the tour's downloads");
		quiet();
		return tour;
	}

	private static void quiet() {
		for (NavigationActivity tour : tours) {
			((Handler) field(tour, "handler")).removeCallbacks((Runnable) field(tour, "updateThread"));
			for (Field f : NavigationActivity.class.getDeclaredFields())
				if (f.getType() == Timer.class && field(tour, f.getName()) != null)
					((Timer) field(tour, f.getName())).cancel();
		}
		pump(() -> true, "");
	}

	/** The button with the given icon of the room the tour shows (its pages share three views). */
	protected static View button(NavigationActivity tour, int icon) {
		View page = ((View[]) field(tour, "views"))[(Integer) field(tour, "count") % 3];
		View[] found = new View[1];
		waitFor(() -> (found[0] = button(page, icon)) != null, "a room button");
		return found[0];
	}

	private static View button(View v, int icon) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				if (c instanceof ImageView && ((ImageView) c).getDrawable() != null && g.getVisibility() == View.VISIBLE
						&& shadowOf(((ImageView) c).getDrawable()).getCreatedFromResId() == icon)
					return g;
				View f = button(c, icon);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/** Waits until the screen starts another and returns it. */
	protected static Activity started(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, "the next screen of " + from);
		return from;
	}

	protected static Object field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The host's camera: the surface comes up and the camera's next preview frame shows the picture. */
	protected static void show(EasyARActivity ar, String picture) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ar.findViewById(R.id.SurfaceView))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		Camera camera = (Camera) field(ar, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture), w, h, true);
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int i = 0; i < w * h; i++)
			nv21[i] = (byte) ((299 * ((px[i] >> 16) & 0xff) + 587 * ((px[i] >> 8) & 0xff) + 114 * (px[i] & 0xff)) / 1000);
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** The host's sound: the app's raw sounds can be played; returns the players the app makes. */
	protected static List<ShadowMediaPlayer> sounds() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		for (int raw : new int[] { R.raw.right, R.raw.error })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + raw), new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** The background resource a view shows. */
	protected static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
