package ixmeria.museum.belmerix.net.cn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.ui.ExhibitActivity;
import ixmeria.museum.belmerix.net.cn.ui.HomeActivity;
import ixmeria.museum.belmerix.net.cn.ui.ListExhibitActivity;
import ixmeria.museum.belmerix.net.cn.ui.MainActivity;
import tess.TessServer;

/**
 * Runs the app as a visitor does, on a fresh install: the content server stand-in, MainActivity,
 * the EULA accepted through its own dialog, the sync, and Home.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		TessServer.startShared();
	}

	@Before
	public void freshInstall() {
		// A new process: no open database handle, an empty cache folder.
		MyDatabase.db = null;
		delete(new File(Conf.SDCARD));
		// The host's part: the device has a running task whose top is the app.
		Context cxt = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(cxt, MainActivity.class);
		shadowOf((ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * Nothing of this test runs on in the next: the app's queued background work (an upload, a
	 * download) ends here, and its result reaches the screen that is still this test's.
	 */
	@After
	public void appTasksEnd() {
		pump(tasksDone(), "the app's background tasks");
		pump(() -> true, "");
	}

	/** True once the tasks that the app has queued so far (AsyncTask.execute) have run. */
	protected static BooleanSupplier tasksDone() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		return () -> done.getCount() == 0;
	}

	/** Launches MainActivity and waits for the EULA that its opening animation leads to. */
	protected static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), "the EULA");
		return main;
	}

	/** Accepts the shown EULA and returns the intent of the screen that the start then opens. */
	protected static Intent acceptEula(ActivityController<MainActivity> main) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null, "the next screen");
		return next[0];
	}

	/** The whole start, up to the home screen. */
	protected static ActivityController<HomeActivity> startApp() {
		Intent home = acceptEula(launch());
		return Robolectric.buildActivity(HomeActivity.class, home).setup();
	}

	/** Home's exhibit list: the hall at the given row lists its places, and the place at the given row opens its page. */
	protected static ExhibitActivity exhibitPage(int hall, int place) {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer1));
		ListExhibitActivity list = follow(home);
		ListView rows = (ListView) list.findViewById(R.id.list);
		shadowOf(rows).performItemClick(hall);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(rows).performItemClick(place);
		return follow(list);
	}

	/** Opens, as the system would, the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger's tap: down and up on the view's centre, for views that listen to touches. */
	protected static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("waited in vain for " + what, condition.getAsBoolean());
	}

	/**
	 * Like waitFor, for when the main looper never idles (a task that posts itself again at once,
	 * as the exhibit page's and the automatic tours' audio progress does): runs its tasks a bounded
	 * number at a time, the clock moving on 100 ms a round, until the condition holds.
	 */
	public static void pump(BooleanSupplier condition, String what) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int round = 0; round < 1000; round++) {
			for (int i = 0; i < 300 && !looper.isIdle(); i++)
				looper.runOneTask();
			if (condition.getAsBoolean())
				return;
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("waited in vain for " + what, condition.getAsBoolean());
	}

	/** A finger's tap that leaves the looper alone. */
	protected static void press(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
