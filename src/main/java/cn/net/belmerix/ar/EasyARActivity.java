package cn.net.belmerix.ar;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import arengine.ImageMatcher;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.ui.UIActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * AR扫描：相机预览，识别展品图片
 * Game mode (pref "ar" = "game"): the targets are those of CreateARFile's targets.json; the first
 * one recognised ends the screen with RESULT_OK and extra "index" = its position in that file.
 * Place mode (pref "ar" = the provider, pref "arId" = the place): the targets are the
 * ReferenceImage entries of the place's CreateXML file (extra "path", else cache/<arId>.xml, else
 * the ar table); a recognised one shows its ar row's showimageid picture over the preview.
 */
public class EasyARActivity extends UIActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceHolder holder;
	private boolean hasSurface;
	private Camera camera;
	private int previewW, previewH;
	private ImageMatcher matcher;
	private boolean game, matching;
	private String hostplaceid, shownTag;
	/**
	 * Game mode: the target names of targets.json; place mode: the tag image ids. A target's key in
	 * the matcher is its position here.
	 */
	private ArrayList<String> arTargets = new ArrayList<String>();
	private ImageView iv_show;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_easyar);
		iv_show = (ImageView) findViewById(R.id.iv_show);
		holder = ((SurfaceView) findViewById(R.id.SurfaceView)).getHolder();
		holder.addCallback(this);
		matcher = new ImageMatcher(0.8f);
		game = pre.getString("ar", "").equals("game");
		if (game) {
			loadGameTargets();
		} else {
			loadPlaceTargets();
		}
		if (matcher.getTargetCount() == 0) {
			Toast.makeText(cxt, R.string.ar_no_target, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * targets.json: {"images":[{"image": ARPath + name + ".png", "name": name}, ...]}.
	 */
	private void loadGameTargets() {
		try {
			File file = new File(CreateARFile.ARPath, "targets.json");
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
			JSONArray images = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				JSONObject target = images.getJSONObject(i);
				arTargets.add(target.getString("name"));
				// A picture not yet downloaded is left out; the others keep their positions.
				matcher.addTarget("" + i, target.getString("image"));
			}
		} catch (Exception e) {
			Log.e(TAG, "targets.json: " + e);
		}
	}

	/**
	 * The CreateXML file lists each target as the ReferenceImage of a SensorCOS, "<tagimageid1>.png",
	 * a picture in the cache folder.
	 */
	private void loadPlaceTargets() {
		hostplaceid = getIntent().getStringExtra("hostplaceid");
		if (hostplaceid == null) {
			hostplaceid = pre.getString("arId", "");
		}
		String path = getIntent().getStringExtra("path");
		if (path == null) {
			path = Conf.AR_XML + hostplaceid + ".xml";
		}
		if (new File(path).exists()) {
			try {
				InputStream in = new FileInputStream(path);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && parser.getName().equals("ReferenceImage")) {
						addPlaceTarget(parser.nextText().trim());
					}
				}
				in.close();
			} catch (Exception e) {
				Log.e(TAG, path + ": " + e);
			}
		} else {
			Cursor c = db.rawQuery("select tagimageid1 from ar where hostplaceid = ?", new String[] { hostplaceid });
			while (c.moveToNext()) {
				String tag = c.getString(0);
				if (tag != null && !tag.trim().equals("")) {
					addPlaceTarget(tag.trim() + ".png");
				}
			}
			c.close();
		}
	}

	private void addPlaceTarget(String image) {
		if (image.equals("")) {
			return;
		}
		arTargets.add(image.endsWith(".png") ? image.substring(0, image.length() - 4) : image);
		matcher.addTarget("" + (arTargets.size() - 1), Conf.AR_XML + image);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (Exception e) {
			Log.e(TAG, "Camera.open: " + e);
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(cxt, R.string.ar_camera_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		matcher.stop();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Needs the open camera and the surface; recognition starts with the preview.
	 */
	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay: " + e);
			return;
		}
		// The back camera sits turned a quarter against a portrait screen.
		camera.setDisplayOrientation(sw < sh ? 90 : 0);
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewW = size.width;
		previewH = size.height;
		camera.setPreviewCallback(this);
		camera.startPreview();
		matcher.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Frames (NV21) are matched one at a time off the UI thread; those that come meanwhile are
	 * skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!matching && data != null) {
			matching = true;
			new MatchTask(previewW, previewH).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	private class MatchTask extends AsyncTask<byte[], Object, String> {
		private int width, height;

		MatchTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected String doInBackground(byte[]... frame) {
			return matcher.match(frame[0], width, height);
		}

		@Override
		protected void onPostExecute(String key) {
			matching = false;
			// Nothing more once the camera is released or the screen is closing.
			if (key != null && camera != null && !isFinishing()) {
				found(Integer.valueOf(key));
			}
		}
	}

	private void found(int index) {
		if (game) {
			Intent data = new Intent();
			data.putExtra("index", index);
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition();
		} else {
			show(arTargets.get(index));
		}
	}

	/**
	 * Shows the showimageid picture of the place's ar row with this tag; another tag switches it.
	 */
	private void show(String tag) {
		if (tag.equals(shownTag)) {
			return;
		}
		shownTag = tag;
		Cursor c = db.rawQuery("select showimageid from ar where hostplaceid = ? and tagimageid1 = ?",
				new String[] { hostplaceid, tag });
		String image = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (image != null && bmCache.checkPicExist(cxt, image.trim())) {
			iv_show.setImageBitmap(bmCache.getBitmap(image.trim(), cxt));
			iv_show.setVisibility(View.VISIBLE);
		} else {
			iv_show.setVisibility(View.GONE);
		}
	}
}
