package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.AppTest;
import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.HideBtns;
import ixmeria.museum.belmerix.net.cn.InitRoom;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.tuya.Panel;
import tess.TessServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.PictureCamera.class)
public class PhotoTest extends AppTest {

	/** The host's camera: a capture hands over the picture that the test gave it. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		static byte[] picture;
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(picture, real);
		}
	}

	private static final int GREY = 0xFF808080;

	/** A grey JPEG a little narrower than the screen (320x470), so that it fills the screen's height. */
	private static byte[] jpeg() {
		Bitmap b = Bitmap.createBitmap(300, 470, Bitmap.Config.ARGB_8888);
		b.eraseColor(GREY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Home's more menu, its photo item, and a capture through the camera screen: returns the drawing screen. */
	private static TuyaActivity capture() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_footer4));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		PictureCamera.picture = jpeg();
		CameraActivity camera = follow(home);
		camera.findViewById(R.id.capture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return follow(camera);
	}

	private static View canvasOf(TuyaActivity tuya) {
		return ((ViewGroup) tuya.findViewById(R.id.tuya_picin)).getChildAt(0);
	}

	private static void stroke(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tool of the panel and confirms its prompt. */
	private static void tool(TuyaActivity tuya, int id) {
		touch(tuya.findViewById(id));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap screen(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static File savedFile(TuyaActivity tuya) {
		return new File((String) ReflectionHelpers.getField(tuya, "picSave"));
	}

	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) <= 2 && Math.abs(Color.green(a) - Color.green(b)) <= 2
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= 2 && Math.abs(Color.alpha(a) - Color.alpha(b)) <= 2;
	}

	/** The pixels where the saved picture differs from what the screen shows over it. */
	private static int differences(Bitmap file, Bitmap shown) {
		int diff = 0;
		for (int y = 0; y < Math.min(file.getHeight(), shown.getHeight()); y++)
			for (int x = 0; x < Math.min(file.getWidth(), shown.getWidth()); x++)
				if (!near(file.getPixel(x, y), shown.getPixel(x, y)))
					diff++;
		return diff;
	}

	/**
	 * The tour as the visitor starts it: Home's start, the door, the tour screen on its first
	 * room. The tour screen is driven with pump only (see there).
	 */
	static NavigationActivity tour() {
		HomeActivity home = startApp().get();
		touch(home.findViewById(R.id.img_start));
		DoorActivity door = follow(home);
		touch(door.findViewById(R.id.img_right));
		return open(NavigationActivity.class, shadowOf(door).getNextStartedActivity());
	}

	/** The named button of the tour room that shows the given place, once the room is filled. */
	static View roomButton(NavigationActivity nav, int placeid, String button) {
		View[] found = new View[1];
		pump(() -> {
			for (InitRoom room : (InitRoom[]) ReflectionHelpers.getField(nav, "rooms"))
				if ((int) ReflectionHelpers.getField(room, "id") == placeid)
					found[0] = ReflectionHelpers.getField(room, button);
			return found[0] != null;
		}, "the room of place " + placeid);
		return found[0];
	}

	/** Builds the started screen as far as it needs, without idling the looper (see pump). */
	static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).create().start().resume().get();
	}

	/**
	 * The more-menu's camera: the saved picture is what the screen shows (photo, strokes, logo
	 * and frame in their places), and print uploads that file; with no place (id 0) the upload
	 * names the tour's first stop.
	 */
	@Test
	public void moreMenuCameraDrawsSavesAndPrintsThePictureWithTheStrokes() throws Exception {
		TuyaActivity tuya = capture();
		Panel panel = (Panel) tuya.findViewById(R.id.topPanel);
		assertTrue(!panel.isOpen());
		tuya.findViewById(R.id.panelHandle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(panel.isOpen());

		View canvas = canvasOf(tuya);
		stroke(canvas, 40, 100, 160, 300);
		tool(tuya, R.id.save);
		File saved = savedFile(tuya);
		waitFor(() -> saved.exists() && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), "the saved picture");
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		Bitmap shown = screen(canvas);
		assertEquals(0, differences(file, shown));
		assertTrue(near(0xFFFFFFFF, file.getPixel(100, 200)));

		int before = TessServer.uploads("submitphoto").size();
		tool(tuya, R.id.print);
		waitFor(() -> TessServer.uploads("submitphoto").size() > before, "the upload");
		TessServer.Upload up = TessServer.uploads("submitphoto").get(before);
		assertEquals("101", up.params.get("placeid"));
		assertTrue(Arrays.equals(Files.readAllBytes(saved.toPath()), up.body));

		tuya.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(!panel.isOpen());
	}

	/** Share before any drawing shares the framed photo, written first. */
	@Test
	public void sharingWithoutDrawingSharesTheFramedPhoto() {
		TuyaActivity tuya = capture();
		tool(tuya, R.id.share);
		waitFor(() -> shadowOf(tuya).peekNextStartedActivity() != null, "the share");
		Intent chooser = shadowOf(tuya).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File shared = new File(uri.getPath());
		assertEquals(savedFile(tuya), shared);
		assertTrue(shared.exists());
		Bitmap file = BitmapFactory.decodeFile(shared.getPath());
		Bitmap shown = screen(canvasOf(tuya));
		assertEquals(0, differences(file, shown));

		tool(tuya, R.id.exit);
		assertTrue(tuya.isFinishing());
	}

	@Test
	public void pensColourRainbowClearAndRestart() {
		TuyaActivity tuya = capture();
		tuya.findViewById(R.id.panelHandle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View canvas = canvasOf(tuya);
		int photo = screen(canvas).getPixel(40, 150);

		// the first pen: a white core over the blurred stroke
		stroke(canvas, 10, 150, 60, 150);
		int core = screen(canvas).getPixel(40, 150);
		// the second pen, in a colour from the picker: the left of its palette is red
		touch(tuya.findViewById(R.id.btn2));
		touch(tuya.findViewById(R.id.color));
		Dialog picker = ShadowDialog.getLatestDialog();
		View palette = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, palette.getHeight() * 0.4f, 0));
		palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, palette.getHeight() * 0.4f, 0));
		stroke(canvas, 10, 220, 60, 220);
		int red = screen(canvas).getPixel(40, 220);
		// the rainbow: colours change along the stroke
		touch(tuya.findViewById(R.id.rainbow));
		stroke(canvas, 10, 290, 110, 290);
		Bitmap drawn = screen(canvas);
		int a = drawn.getPixel(30, 290), b = drawn.getPixel(70, 290);
		assertTrue(near(0xFFFFFFFF, core));
		assertTrue(Color.red(red) > Color.green(red) + 60 && Color.red(red) > Color.blue(red) + 60);
		assertTrue(!near(a, b));

		tool(tuya, R.id.clear);
		Bitmap cleared = screen(canvas);
		for (int y : new int[] { 150, 220, 290 })
			assertTrue(near(photo, cleared.getPixel(40, y)));

		tool(tuya, R.id.restart);
		Intent again = shadowOf(tuya).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(tuya.isFinishing());
	}

	/** A room's photo button: the upload names the room's place (the room sends its id as an int). */
	@Test
	public void roomPhotoButtonPrintsThePhotoForThatPlace() {
		NavigationActivity nav = tour();
		roomButton(nav, 111, "photoBtn").performClick();
		PictureCamera.picture = jpeg();
		CameraActivity camera = open(CameraActivity.class, shadowOf(nav).getNextStartedActivity());
		camera.findViewById(R.id.capture).performClick();
		TuyaActivity tuya = open(TuyaActivity.class, shadowOf(camera).getNextStartedActivity());
		int before = TessServer.uploads("submitphoto").size();
		press(tuya.findViewById(R.id.print));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump(() -> TessServer.uploads("submitphoto").size() > before, "the upload");
		assertEquals("111", TessServer.uploads("submitphoto").get(before).params.get("placeid"));
	}

	/** Button bars without the audio, image and compass buttons (setBtns2): their buttons work. */
	@Test
	public void barsWithoutAudioImageAndCompassButtonsOpenTheirScreens() {
		HomeActivity home = startApp().get();
		RelativeLayout[] b = new RelativeLayout[9];
		for (int i = 0; i < b.length; i++) {
			b[i] = new RelativeLayout(home);
			b[i].setBackgroundColor(Color.GRAY);
		}
		BitmapCache cache = BitmapCache.getInstance();
		android.content.SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(home);
		new HideBtns(b[0], b[1], b[2], b[3], b[4], b[5], b[6], home, 470, 320, "", "", "", false, 111,
				MyDatabase.db, "", cache, "chn", pre).setBtns2();
		press(b[3]);
		assertEquals(LeaveMessageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		new HideBtns(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], home, 470, 320, "", "", "", false, 111,
				MyDatabase.db, "", cache, "chn", pre).setBtns2();
		b[8].performClick();
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(111, camera.getIntExtra("id", 0));
	}
}
