package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.net.belmerix.museum.ixmeria.util.Bean_place;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 拍照
 * Camera preview for the place in extra "id" (an int from HideBtns, a String from MyDialog and
 * TuyaActivity). A capture saves the JPEG under Conf.PHOTO and opens TuyaActivity with the file
 * name in "path".
 */
public class CameraActivity extends UIActivity implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Camera camera;
	private ImageView img_light;
	private Button capture;
	private int id;
	private boolean hasSurface, taking, lightOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		initParam();
		initUI();
	}

	private void initParam() {
		intent = getIntent();
		// getStringExtra gives null for the int that HideBtns sends.
		String str = intent.getStringExtra("id");
		if (str != null)
			id = Integer.valueOf(str.trim());
		else
			id = intent.getIntExtra("id", 0);
		// TuyaActivity reads the place here: place_id for the upload, camer_tuya_placeid for its
		// overlay (0 is the general one).
		Bean_place.place_id = id;
		Bean_place.camer_tuya_placeid = id;
	}

	private void initUI() {
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);

		img_light = setImg(R.id.img_light, R.drawable.light_off, 96, 96, Conf.FRAME_LAYOUT, 0, 20, 20, 0);
		FLLP.gravity = Gravity.TOP | Gravity.RIGHT;
		img_light.setOnClickListener(onClick);

		capture = setBtn(R.id.capture, -1, -1, R.drawable.hide_photo, -1, 130, 130, Conf.FRAME_LAYOUT);
		((FrameLayout.LayoutParams) capture.getLayoutParams()).gravity = Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL;
		((FrameLayout.LayoutParams) capture.getLayoutParams()).bottomMargin = setSize.getH(40);
		capture.setOnClickListener(onClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open gives null without a back camera and throws when the camera is busy.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(cxt, R.string.toast_no_camera, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		taking = false;
		lightOn = false;
		img_light.setImageResource(R.drawable.light_off);
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Turns the preview and the saved JPEG upright for the screen's rotation, taking the back
	 * camera's usual 90 degree mounting.
	 */
	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		int degrees = (450 - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
		camera.setDisplayOrientation(degrees);
		Camera.Parameters params = camera.getParameters();
		params.setRotation(degrees);
		camera.setParameters(params);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null)
				return;
			if (v == capture) {
				// One capture at a time; the preview stops until the picture is saved.
				if (taking)
					return;
				taking = true;
				try {
					camera.takePicture(null, null, jpegCallback);
				} catch (RuntimeException e) {
					taking = false;
				}
			} else if (v == img_light) {
				// The flash fires at the capture while it is on.
				Camera.Parameters params = camera.getParameters();
				List<String> modes = params.getSupportedFlashModes();
				if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					Toast.makeText(cxt, R.string.toast_no_light, Toast.LENGTH_SHORT).show();
					return;
				}
				lightOn = !lightOn;
				params.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_ON
						: Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				img_light.setImageResource(lightOn ? R.drawable.light_on : R.drawable.light_off);
			}
		}
	};

	/**
	 * Saves the photo as Conf.PHOTO + "<time>.jpg"; TuyaActivity builds the same path from "path".
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File file = new File(Conf.PHOTO);
			if (!file.exists())
				file.mkdirs();
			String picName = System.currentTimeMillis() + ".jpg";
			try {
				FileOutputStream outStream = new FileOutputStream(Conf.PHOTO + picName);
				outStream.write(data);
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(cxt, R.string.tuya_toast_fail, Toast.LENGTH_SHORT).show();
				taking = false;
				camera.startPreview();
				return;
			}
			intent = new Intent(cxt, TuyaActivity.class);
			intent.putExtra("path", picName);
			startActivity(intent);
			overridePendingTransition();
			finish();
		}
	};
}
