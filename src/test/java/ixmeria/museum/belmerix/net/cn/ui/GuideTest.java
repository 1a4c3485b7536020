package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.Conf;

/**
 * The host's part for the tour and exhibit screens: a mounted SD card (the folder Conf named when
 * the app's classes loaded, emptied as on a new card), and a media player that plays any file that
 * is on disk. Plus running the looper while the screens' progress updaters repost themselves.
 */
public abstract class GuideTest extends AppTest {

	@Before
	public void host() {
		// A new process: the tour's static player state starts as declared, the bitmap cache empty.
		NavigationActivity.player = null;
		NavigationActivity.isPlaying = true;
		NavigationActivity.signPause = true;
		NavigationActivity.signPlay = false;
		NavigationActivity.errInfo2 = "";
		ReflectionHelpers.setStaticField(BitmapCache.class, "cache", null);
		File sd = new File(Conf.SDCARD_AUDIO);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(sd.getParent()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File[] old = sd.listFiles();
		if (old != null)
			for (File f : old)
				f.delete();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (String dir : new String[] { Conf.SDCARD_AUDIO, Conf.SDCARD }) {
				File[] files = new File(dir).listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile() && DataSource.toDataSource("file://" + f.getAbsolutePath()).equals(source))
							return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
			return null;
		});
	}

	/** Runs what is due on the main looper now. */
	static void settle() {
		pump(() -> true, "");
	}

	/** The screen that the given one starts next, waited for. */
	static Intent started(Activity from) {
		Intent[] next = new Intent[1];
		pump(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null,
				from.getClass().getSimpleName() + " to start a screen");
		return next[0];
	}

	private static final List<Activity> opened = new ArrayList<Activity>();

	/** Opens the given intent's screen as the system would, without idling the looper (see pump). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent next) {
		assertNotNull(next);
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			T screen = Robolectric.buildActivity(type, next).create().start().postCreate(null).resume().get();
			opened.add(screen);
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The process ends with the test: the screens' downloads end and their progress updaters and
	 * place polls stop, so that nothing of them runs on the main looper of the next test.
	 */
	@After
	public void endProcess() {
		// downloads still running would deliver their results into the next test
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		pump(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), "the screens' downloads to end");
		for (int pass = 0; pass < 3; pass++) {
			for (Activity screen : opened) {
				for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
					f.setAccessible(true);
					try {
						if (f.getName().equals("updateThread"))
							((Handler) get(screen, "handler")).removeCallbacks((Runnable) f.get(screen));
						else if (f.getType() == Timer.class && f.get(screen) != null)
							((Timer) f.get(screen)).cancel();
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
			settle();
		}
		opened.clear();
	}

	/** A finger's tap (down and up) for views that listen to touches, without idling the looper. */
	protected static void press(View v) {
		AppTest.press(v);
		settle();
	}

	/** A private field of one of the app's objects. */
	static <T> T get(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The first column of the first row of a query on the app's database. */
	static String query(String sql, String... args) {
		Cursor c = MyDatabase.db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The place's title as the app shows it (the Chinese translation). */
	static String title(int placeid) {
		return query("select chinese from place join translation on original = title where placeid = ?", "" + placeid);
	}

	static DataSource file(String path) {
		return DataSource.toDataSource("file://" + new File(path).getAbsolutePath());
	}
}
