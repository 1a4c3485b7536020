/*
 * Common base for the app's activities. onCreate registers the activity in a static set, publishes
 * the screen size to the static fields of Variable and DeviceInfo, builds the SetSize scaler and
 * applies the chosen language. onDestroy removes the activity from the set again, so exitAPP
 * finishes whatever is still registered. Layout helpers whose names end in s scale their sizes
 * through setSize, while setLLLP, setRLLP and setFLLP take raw pixels. The image loaders look for
 * a file on disk first; when it cannot be decoded, they start a download and an async loader with
 * a token read from preferences.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.utils.DeviceInfo;
import cn.net.belmerix.expo.utils.ImageUtils;
import cn.net.belmerix.expo.utils.URLSet;
import cn.net.belmerix.expo.utils.ViewSizeTool;
import cn.net.belmerix.museum.ixmeria.util.AsyncImageLoader;
import cn.net.belmerix.museum.ixmeria.util.AsyncImageLoaderNoResize;

import ixmeria.museum.belmerix.net.cn.SetLayoutParams;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.HashSet;
import java.util.Locale;

public class BaseActivity extends Activity {
	/**
	 * Static, so it spans all activities in the process; being a HashSet, adding the same activity
	 * twice keeps one entry.
	 */
	public static HashSet<Activity> savedActivitys = new HashSet<Activity>();
	protected int getW;
	protected int getH;
	protected int sw, sh;

	protected SetSize setSize;
	protected SetLayoutParams setLayoutParams;
	protected LinearLayout.LayoutParams LLLP;
	/**
	 * Replaced in onCreate by the concrete subclass's simple name, so the logs name the actual
	 * screen.
	 */
	private String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Applies the system fade-in and fade-out animations; onDestroy calls it on every teardown.
	 */
	public void overridePendingTransition() {

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		savedActivitys.remove(this);
		overridePendingTransition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedActivitys.add(this);
		TAG = getClass().getSimpleName();
		Log.i(TAG, "add activity:" + getClass().getSimpleName());

		// Read on every creation, so the global size fields hold the metrics of the most recently
		// created activity.
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		sw = display.widthPixels;
		sh = display.heightPixels;
		Variable.ScreenWidth = sw;
		Variable.ScreenHeight = sh;
		DeviceInfo.screenHeight=sh;
		DeviceInfo.screenWidth=sw;
		setSize = new SetSize(sw, sh);
		setLayoutParams = new SetLayoutParams(setSize);
		// The subclasses shown call super.onCreate before setContentView, so the locale is set
		// before their layouts inflate their strings.
		initLanguage();

	}

	/**
	 * 设置margins
	 * 
	 * 参数：1、水平方向尺寸 2、垂直方向尺寸 3、权重 4、left 5、top 6、right 7、bottom
	 * @return
	 */
	public LinearLayout.LayoutParams setMargins(int x, int y, int weight, int left,
			int top, int right, int bottom) {
		// Both the size and the margins go through setSize; the result is also kept in the LLLP
		// field, which the next call replaces.
		LLLP = setLLLPs(x, y, weight);
		LLLP.setMargins(setSize.getW(left), setSize.getH(top),
				setSize.getW(right), setSize.getH(bottom));

		return LLLP;
	}

	public LinearLayout.LayoutParams setLLLPs(int x, int y, int weight) {

		return new LinearLayout.LayoutParams(setSize.getW(x),
				setSize.getH(y), weight);
	}

	public LinearLayout.LayoutParams setLLLPs(int x, int y) {
		return new LinearLayout.LayoutParams(setSize.getW(x),
				setSize.getH(y));
	}

	/**
	 * Raw pixel sizes pass through unchanged, since noteSize has an empty body.
	 */
	public LinearLayout.LayoutParams setLLLP(int x, int y) {
		noteSize(x,y);
		return new LinearLayout.LayoutParams(x,
				y);
	}

	public LinearLayout.LayoutParams setLLLP(int x, int y, int weight) {
		noteSize(x,y);
		return new LinearLayout.LayoutParams(x,
				y, weight);
	}

	public RelativeLayout.LayoutParams setRLLPs(int x, int y) {
		return new RelativeLayout.LayoutParams(setSize.getW(x),
				setSize.getH(y));
	}
	public RelativeLayout.LayoutParams setRLLP(int x, int y) {
		noteSize(x,y);
		return new RelativeLayout.LayoutParams(x,
				y);
	}
	public FrameLayout.LayoutParams setFLLPs(int x, int y) {
		return new FrameLayout.LayoutParams(setSize.getW(x),
				setSize.getH(y));
	}
	public FrameLayout.LayoutParams setFLLP(int x, int y) {
		noteSize(x,y);
		return new FrameLayout.LayoutParams(x,
				y);
	}

	private void noteSize(int x, int y) {
	}

	public void setPadding(View view, int left, int top, int right, int bottom) {
		view.setPadding(setSize.getW(left), setSize.getH(top), setSize.getW(right),
				setSize.getH(bottom));
	}

	public void setMargins(LinearLayout.LayoutParams ll, int left, int top, int right,
			int bottom) {
		ll.setMargins(setSize.getW(left), setSize.getH(top), setSize.getW(right),
				setSize.getH(bottom));
	}

	public String getStr(int id) {
		return this.getResources().getString(id);
	}

	public void showLog(String log) {
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		// Uses the short class name of the top activity in the current task as the log tag, not
		// this activity's own name.
		ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
		String TAG = cinfo.topActivity.getShortClassName(); // 类名
		Log.i(TAG, log);
	}

	@SuppressLint("NewApi")
	public void loadImageth(View imageView, String imageid) {
		String path = Variable.imagedownloadPath + imageid + "th" + ".png";
		Drawable d = Drawable.createFromPath(path);
		if (d == null) {
			AsyncImageLoader loader = new AsyncImageLoader();
			SharedPreferences sp = this.getSharedPreferences("sp",
					Context.MODE_PRIVATE);
			String url = URLSet.getimageth(Variable.Server, imageid,
					sp.getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadImageThById(imageid);
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setBackgroundDrawable(d);
			} else {
				imageView.setBackground(d);
			}
		}
	}

	/**
	 * The device language picks the fallback, "chinese" for zh and "english" for anything else,
	 * and a "language" entry in the appLanguage preferences overrides it. For example, a device
	 * set to French with no stored value gives english and Locale.ENGLISH. A stored value other
	 * than those two names keeps the device locale.
	 */
	public void initLanguage() {
		String country = Locale.getDefault().getLanguage();
		Log.i(TAG, "country:" + country);
		String tem;
		if (country.equals("zh")) {
			tem = "chinese";
		} else {
			tem = "english";

		}
		Variable.Language = this.getSharedPreferences("appLanguage",
				Context.MODE_PRIVATE).getString("language", tem);
		Log.i(TAG, "language:" + Variable.Language);
		Locale locale;
		if (Variable.Language.equals("chinese")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (Variable.Language.equals("english")) {
			locale = Locale.ENGLISH;
		} else {
			locale = Locale.getDefault();
		}

		Configuration config = getResources().getConfiguration();// 获得设置对象
		DisplayMetrics dm = getResources().getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		config.locale = locale;
		getResources().updateConfiguration(config, dm);
	}

	@SuppressLint("NewApi")
	public void loadImage(View imageView, String imageid, int realWidth) {
		String path = Variable.imagedownloadPath + imageid + ".png";
		Drawable d = Drawable.createFromPath(path);

		if (d == null) {
			AsyncImageLoader loader = new AsyncImageLoader();
			SharedPreferences sp = this.getSharedPreferences("sp",
					Context.MODE_PRIVATE);
			String url = URLSet.getimagefile(Variable.Server, imageid,
					sp.getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadImageById(imageid);
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setBackgroundDrawable(d);
			} else {
				imageView.setBackground(d);
			}
			ViewSizeTool.resetImageViewSize(imageView, d,realWidth);
		}
	}

	@SuppressLint("NewApi")
	public void loadPNGImage(View imageView, String imageid) {
		String path = Variable.imagedownloadPath + imageid + ".png";
		Drawable d = Drawable.createFromPath(path);
		if (d == null) {
			AsyncImageLoaderNoResize loader = new AsyncImageLoaderNoResize();
			SharedPreferences sp = this.getSharedPreferences("sp",
					Context.MODE_PRIVATE);
			String url = URLSet.getimagefile(Variable.Server, imageid,
					sp.getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadImageById(imageid);
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setBackgroundDrawable(d);
			} else {
				imageView.setBackground(d);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void loadImage(View imageView, String imageid) {
		String path = Variable.imagedownloadPath + imageid + ".png";
		Drawable d = Drawable.createFromPath(path);
		if (d == null) {
			AsyncImageLoaderNoResize loader = new AsyncImageLoaderNoResize();
			SharedPreferences sp = this.getSharedPreferences("sp",
					Context.MODE_PRIVATE);
			String url = URLSet.getimagefile(Variable.Server, imageid,
					sp.getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadImageById(imageid);
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setBackgroundDrawable(d);
			} else {
				imageView.setBackground(d);
			}
		}
	}

	
	
	@SuppressLint("NewApi")
	public void loadImagethSrc(ImageView imageView, String imageid) {
		String path = Variable.imagedownloadPath + imageid + "th" + ".png";
		Drawable d = Drawable.createFromPath(path);
		if (d == null) {
			AsyncImageLoader loader = new AsyncImageLoader();
			SharedPreferences sp = this.getSharedPreferences("sp",
					Context.MODE_PRIVATE);
			String url = URLSet.getimageth(Variable.Server, imageid,
					sp.getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadImageThById(imageid);
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setImageDrawable(d);
			} else {
				imageView.setImageDrawable(d);
			}
		}
	}

	
	
	@SuppressLint("NewApi")
	public void loadImageSrc(ImageView imageView, String imageid) {
		// Unlike the other loaders, this one keeps the file in the app cache directory, and the
		// URL uses Conf.SERVER with the /tess/ path. The token comes from the default shared
		// preferences, and ImageUtils fetches the file with downloadCachePNGImageById.
		String path = getCacheDir().toString() +"/" + imageid + ".png";
		System.out.println(path);
		Drawable d = Drawable.createFromPath(path);
		if (d == null) {
			AsyncImageLoader loader = new AsyncImageLoader();
			String url = URLSet.getimagefile(ixmeria.museum.belmerix.net.cn.Conf.SERVER + "/tess/", imageid, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", ""));
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					Variable.imagedownloadPath);
			imageUtils.downloadCachePNGImageById(imageid);
			
			loader.execute(imageView, url, path);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setImageDrawable(d);
			} else {
				imageView.setImageDrawable(d);
			}
		}
	}
	/**
	 * Finishes each activity still registered and then ends the process with System.exit(0).
	 */
	public void exitAPP() {
		for (Activity activity : savedActivitys) {

			activity.finish();

		}
		System.exit(0);
	}
	
	
}
