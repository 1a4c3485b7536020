// Plain stand-in for the PLView activity of the outside panorama renderer library, which cannot be
// had. Written from the app's caller (PanoramaActivity, which extends it). It draws no sphere: the
// panorama's picture is shown flat, filling the screen, and can be panned by dragging or, with
// sensorial rotation and the accelerometer on, by tilting the device. The view is built in the
// first onResume (the subclass still requests window features in onCreate), and
// onGLContextCreated is called right after, with a null GL10.
package com.panoramagl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import javax.microedition.khronos.opengles.GL10;

public class PLView extends Activity {
	private final PLCamera mCamera = new PLCamera();
	private PLIPanorama mPanorama;
	private ImageView mImageView;
	private boolean mGLContextCreated;
	private boolean mBlocked;
	// Picture offset in pixels (0 or less), and whether to centre it at the next layout.
	private float mOffsetX, mOffsetY;
	private boolean mCentre = true;
	private float mTouchX, mTouchY;

	private boolean mSensorialRotation;
	private boolean mAccelerometerActive;
	private boolean mAccelerometerRegistered;
	private boolean mAccelerometerEnabled;
	private boolean mAccelerometerLeftRight = true;
	private boolean mAccelerometerUpDown = true;
	private float mAccelerometerInterval = 0.033f;
	private float mAccelerometerSensitivity = 10.0f;
	private long mLastSensorTime;

	@Override
	protected void onResume() {
		super.onResume();
		if (!mGLContextCreated) {
			mImageView = new ImageView(this);
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(mTouch);
			mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					updateMatrix();
				}
			});
			setContentView(mImageView);
			mGLContextCreated = true;
			showPanorama();
			onGLContextCreated(getCurrentGL());
		}
		registerAccelerometer();
	}

	@Override
	protected void onPause() {
		unregisterAccelerometer();
		super.onPause();
	}

	/** Called once, when the view is up; subclasses add their controls here. */
	protected void onGLContextCreated(GL10 gl) {
	}

	/** The flat stand-in has no GL context: always null. */
	public GL10 getCurrentGL() {
		return null;
	}

	public PLCamera getCamera() {
		return mCamera;
	}

	/** While blocked, drags and tilts do not move the picture. */
	public void setBlocked(boolean blocked) {
		mBlocked = blocked;
	}

	/** Stops sensorial rotation and centres the picture again. */
	public void reset() {
		mSensorialRotation = false;
		mCentre = true;
		updateMatrix();
	}

	public void setPanorama(PLIPanorama panorama) {
		mPanorama = panorama;
		showPanorama();
	}

	public void load(PLILoader loader) {
		if (loader != null)
			loader.load(this);
	}

	/** Tilting moves the picture while this and the accelerometer are on. */
	public void startSensorialRotation() {
		mSensorialRotation = true;
	}

	/** Starts listening to the accelerometer (while the activity is resumed). */
	public void activateAccelerometer() {
		mAccelerometerActive = true;
		if (mGLContextCreated)
			registerAccelerometer();
	}

	public void setAccelerometerEnabled(boolean enabled) {
		mAccelerometerEnabled = enabled;
	}

	/** Seconds between the readings used. */
	public void setAccelerometerInterval(float interval) {
		mAccelerometerInterval = interval;
		if (mAccelerometerRegistered) {
			unregisterAccelerometer();
			registerAccelerometer();
		}
	}

	public void setAccelerometerSensitivity(float sensitivity) {
		mAccelerometerSensitivity = sensitivity;
	}

	public void setAccelerometerLeftRightEnabled(boolean enabled) {
		mAccelerometerLeftRight = enabled;
	}

	public void setAccelerometerUpDownEnabled(boolean enabled) {
		mAccelerometerUpDown = enabled;
	}

	private Bitmap currentBitmap() {
		if (mPanorama == null || mPanorama.getImage() == null)
			return null;
		return mPanorama.getImage().getBitmap();
	}

	private void showPanorama() {
		if (mImageView == null)
			return;
		mImageView.setImageBitmap(currentBitmap());
		mCentre = true;
		updateMatrix();
	}

	// Scales the picture to cover the view and keeps the offset inside the picture.
	private void updateMatrix() {
		Bitmap bitmap = currentBitmap();
		if (mImageView == null || bitmap == null || mImageView.getWidth() == 0 || mImageView.getHeight() == 0)
			return;
		int w = mImageView.getWidth();
		int h = mImageView.getHeight();
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		float minX = w - bitmap.getWidth() * scale;
		float minY = h - bitmap.getHeight() * scale;
		if (mCentre) {
			mOffsetX = minX / 2;
			mOffsetY = minY / 2;
			mCentre = false;
		}
		mOffsetX = Math.max(minX, Math.min(0, mOffsetX));
		mOffsetY = Math.max(minY, Math.min(0, mOffsetY));
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(mOffsetX, mOffsetY);
		mImageView.setImageMatrix(matrix);
	}

	private void moveBy(float dx, float dy) {
		mOffsetX += dx;
		mOffsetY += dy;
		updateMatrix();
	}

	private final View.OnTouchListener mTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE && !mBlocked)
				moveBy(event.getX() - mTouchX, event.getY() - mTouchY);
			mTouchX = event.getX();
			mTouchY = event.getY();
			return true;
		}
	};

	private void registerAccelerometer() {
		if (!mAccelerometerActive || mAccelerometerRegistered)
			return;
		SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = manager != null ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		if (sensor != null)
			mAccelerometerRegistered = manager.registerListener(mSensorListener, sensor,
					(int) (mAccelerometerInterval * 1000000));
	}

	private void unregisterAccelerometer() {
		if (!mAccelerometerRegistered)
			return;
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mSensorListener);
		mAccelerometerRegistered = false;
	}

	// Tilting left or right (x) pans sideways, tilting forwards or back (z) pans up and down:
	// sensitivity / 5 pixels per m/s² per reading.
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!mSensorialRotation || !mAccelerometerEnabled || mBlocked)
				return;
			if (event.timestamp - mLastSensorTime < (long) (mAccelerometerInterval * 1e9))
				return;
			mLastSensorTime = event.timestamp;
			float k = mAccelerometerSensitivity / 5;
			moveBy(mAccelerometerLeftRight ? event.values[0] * k : 0,
					mAccelerometerUpDown ? event.values[2] * k : 0);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
