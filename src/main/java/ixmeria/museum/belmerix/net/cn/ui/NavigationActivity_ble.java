/*
 * Runs one screen of a guided tour, showing each tour stop as a page in a ViewPager. Stop data
 * comes from the tourstop and place tables, and each page can play the stop's audio through a
 * MediaPlayer shared across screens. onCreate fills parallel per-stop lists, starts background
 * downloads of missing images and audio, and then queues message 1 on mHandler, which builds the
 * pages, the progress dots or bar, and a 2-second polling Timer. In auto mode a one-shot 5-second
 * timer starts Bluetooth LE scanning, and the activity itself then runs as a 2-second loop on
 * handler2. Each pass of that loop maps the last reported beacon minor to a stop and may open
 * NavigationActivity2 for that stop. Page index count is the shared cursor: the pager, the
 * buttons, the polling thread and the audio code all read or move it.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.net.belmerix.expo.db.MyDatabase;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetFileUri;
import ixmeria.museum.belmerix.net.cn.GetMap;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.InitRoom;
import ixmeria.museum.belmerix.net.cn.MySeekBar;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetLayoutParams;
import ixmeria.museum.belmerix.net.cn.SetSize;
import ixmeria.museum.belmerix.net.cn.TimeWidget;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.btlescan.adapters.LeDeviceListAdapter;
import uk.co.alt236.btlescan.containers.BluetoothLeDeviceStore;
import uk.co.alt236.btlescan.util.BluetoothLeScanner;
import uk.co.alt236.btlescan.util.BluetoothUtils;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

/**
 * Implements Runnable so the activity itself can be posted to handler2. Its run() makes up the
 * repeating beacon-scan cycle.
 */
public class NavigationActivity_ble extends UIActivity implements Runnable {
	/**
	 * Set once a picture download is reported while count is 0, and never cleared. From then on
	 * every download for pages 0 to 2 refreshes the matching room slot.
	 */
	private boolean boolDownload;
	private boolean boolDownload2;
	final String TAG = "NavigationActivity";
	private final int SECOND = 10;
	private Bitmap bm;
	private String path, image;
	private File fPath, refPath;
	private Drawable bg;
	private Animation myAnimation_Out;
	private String[] getMap;
	private GetMap gm;
	private LayoutInflater mInflater;
	// 紧跟在每个guide后面的progressbar，用来模拟总进度
	private LinearLayout progressLL;
	private LinearLayout[] LLs;
	private TimeWidget time;
	private LinearLayout llTitle;
	private LinearLayout ll_music, ll_gif, ll_txt, ll_auto;
	private LinearLayout.LayoutParams listLayoutParams, listItemLayoutParams,
			smallDotLayoutParams, bigDotLayoutParams;
	private ImageView[] ivArray;
	private boolean signTime = true;
	private TextView txt_auto, txt_err, txt_auto_title;
	/**
	 * Used by updateThread to notice a player whose position has stopped moving. signPlayCount
	 * counts samples where the position equals the previous nonzero one.
	 */
	private int oldPlayPos = 0, signPlayCount = 0;
	private SeekBar seekBar;
	private SeekBar bar;
	private static List<View> mListViews;
	/**
	 * signPlayPuase records that onPause paused a playing player, so that onResume starts it
	 * again.
	 */
	private boolean signNull = true, signWifi = true, signLoading = false,
			signPlayPuase = false;
	private boolean signAuto, signQuestion, signHide, signAnim;
	private String ssid, ssidString, server, token;
	private String info;
	private ViewPagerAdapter myAdapter;
	private ViewPager mViewPager;
	private Button left, right;
	private DownloadInfoThread tread;
	/**
	 * Place id last reported by the polling task, where each non-empty first field from
	 * gm.checkUser() replaces it. Message 5 compares it against a fixed id to decide whether to
	 * leave for DoorActivity.
	 */
	private int placeid = 214;
	private String minor;
	/**
	 * argOld is the previously selected page and starts at -1, so the first onPageSelected neither
	 * preloads a neighbour nor stores a position. rowWidth is the dot-row width in pixels.
	 */
	private int len, lenSingle, sDistance, bDistance, count = 0, argOld = -1,
			pos, rowWidth;
	private int imageid, oldPos;
	private Bitmap[] bmArray = new Bitmap[2];
	private TimerTask pollTask;
	private Timer timer;
	private boolean sign = false, signSbarTouch = true, sign2 = true,
			bool = true;
	/**
	 * Last page index reached by manual or polled navigation. getCount only advances the screen
	 * when a newly polled index is greater than this.
	 */
	private int countOld = -1;
	/**
	 * ble需要的
	 */
	private SharedPreferences sp;
	private Handler handler2;
	private BluetoothAdapter mBTAdapter;
	public BluetoothLeDeviceStore mDeviceStore;
	private BluetoothUtils mBluetoothUtils;
	private BluetoothLeScanner mScanner;
	private ListView deviceListView;

	public LeDeviceListAdapter mLeDeviceListAdapter;

	public ImageView img_loading;
	public ImageView img_loading_auto;
	public String errInfo;
	public static String errInfo2 = "";
	/**
	 * Parallel lists with one entry per shown stop: the same index in each list describes the same
	 * page. init appends to all of them in one pass over the query rows.
	 */
	private ArrayList<String> titleArray = new ArrayList<String>(),
			descriptionArray = new ArrayList<String>(),
			imageArray = new ArrayList<String>(),
			typeArray = new ArrayList<String>();
	private ArrayList<Integer> idArray = new ArrayList<Integer>(),
			collectArray = new ArrayList<Integer>();
	private ArrayList<String> providerArray = new ArrayList<String>(),
			newFileArray = new ArrayList<String>();
	/**
	 * Audio file id per page, or "" when the stop has no audio row, so it stays index-aligned with
	 * idArray.
	 */
	private ArrayList<String> fileArray = new ArrayList<String>();
	/**
	 * Saved playback position in milliseconds per page. It is restored by seekTo when a page is
	 * selected or played again.
	 */
	private ArrayList<Integer> posArray = new ArrayList<Integer>();
	/**
	 * Three reusable room views. Page p is shown in slot p % 3, which matches the position % 3
	 * lookup in ViewPagerAdapter.instantiateItem.
	 */
	private InitRoom[] rooms;
	private int sum;
	private boolean musicNull;
	/**
	 * Static play state shared with other screens. signPlay means a player was created for the
	 * current page; isPlaying tracks whether it is considered running.
	 */
	public static boolean signPlay, isPlaying = true;
	public static Button btnMusic;
	/**
	 * Static so playback can carry over between screen instances; owner decides which instance
	 * releases it.
	 */
	public static MediaPlayer player;
	private static NavigationActivity_ble owner;// the newest screen, whose tour holds player
	/**
	 * Page whose audio the player currently holds, or -1 after fileNull. getAudio recreates the
	 * player only when this differs from count.
	 */
	private int currId = -1;
	private LayoutAnimationController controller;
	private InitViewThread treadInitView;
	private CustomProgressDialog prgBar;
	private View[] views = new View[3];
	private FrameLayout fLayout;
	private boolean myClick = false;
	private ProgressDialog progressBar;
	public static boolean signPause = true;
	private Thread thread;
	private int getAutoW, getAutoH;
	private Drawable autoCheckIcon;
	/**
	 * ViewPager's private scroller field, replaced by reflection in initRoom.
	 */
	private Field mScroller;

	public NavigationActivity_ble() {

	}

	/**
	 * 继续
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		signTime = true;
		// The fade-in layout animation replays only when the screen returns while not loading.
		// signLoading then stays true, so later restarts skip it.
		if (!signLoading && controller != null) {
			fLayout.setLayoutAnimation(controller);
		}
		signLoading = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A count equal to the list size lies past the last page; it is pulled back to the last
		// real page before anything indexes with it.
		if (idArray != null && signAuto && count == idArray.size()) {
			count = count - 1;
			currId = count;
			countOld = count;
		}

		if (signAuto) {
			intent = getIntent();
			ssid = intent.getStringExtra("ssid");
			// In auto mode the page comes from the launching intent's "id", falling back to the
			// stored "id" preference when the extra is absent.
			count = intent.getIntExtra("id", -1);
			System.out.println("传过来的ID：？" + count);
			if (count == -1) {
				count = pre.getInt("id", 0);
			}
			// num remembers the page this screen shows; getPersonAddress opens another screen only
			// for a beacon that maps to a different page.
			num = count;
			countOld = count;
			currId = count;
			// Re-arms the "istwo" flag so the next beacon match may launch NavigationActivity2
			// once.
			sp.edit().putBoolean("istwo", true).commit();
		}
		// 自动
		if (signAuto) {
			initBle();
		}

		// Resumes audio only when onPause was the one that paused it, and restores the pause icon.
		if (signPlayPuase) {
			if (player != null && !player.isPlaying()) {
				signSbarTouch = true;
				signPlayPuase = false;
				player.start();
				bg = getResources()
						.getDrawable(R.drawable.music_pause);
				btnMusic.setBackgroundDrawable(bg);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		signTime = false;
		if (player != null && player.isPlaying()) {
			signPlayPuase = true;
			signSbarTouch = false;
			isPlaying = false;
			player.pause();
			bg = getResources().getDrawable(R.drawable.music_play);
			btnMusic.setBackgroundDrawable(bg);
			// Stores the position so the page resumes where it stopped; count must be a valid
			// index of posArray here.
			posArray.set(count, player.getCurrentPosition());
		} else {
			signPlay = false;
		}
		// Stops the pending start, the scan loop and any running scan while the activity is
		// hidden; onResume restarts it after the 5 s delay in auto mode.
		timer2.cancel();
		handler2.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
		stopScan();
	}

	/**
	 * 处理返回键
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Each room reports through getSignMove whether it is in its normal state. If not,
			// back only collapses that room with setMinHeight and stays on the page.
			if (rooms[count % 3].getSignMove()) {
				// In manual mode, when not on page 0, back steps one page left and updates the
				// dots or bar first. Page 0, or any page in auto mode, leaves the screen.
				if (count != 0 && !signAuto) {
					if (len > 40) {
						bar.setProgress(count);
					} else {
						updateIVBG();
					}
					if (count == 1) {
						left.setBackgroundResource(R.drawable.left_btn_unable);
					}
					// Same past-the-end clamp as the left button before moving back a page (the right
					// button no longer sets one).
					if (count == idArray.size()) {
						count = idArray.size() - 1;
					}
					mViewPager.setCurrentItem(--count);
				} else {
					if (player != null) {
						handler.removeCallbacks(updateThread);
						player.stop();
					}
					// Saving count lets the next manual start resume here, because init reads the
					// "count" preference when auto is off.
					pre.edit().putInt("count", count).commit();
					finish();
					overridePendingTransition();
				}
			} else {
				rooms[count % 3].setMinHeight();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the audio progress loop before the player may be released below.
		handler.removeCallbacks(updateThread);
		// The static player is released unless a newer screen of this tour already holds it.
		if (owner == this) {
			owner = null;
			if (player != null) {
				player.release();
				player = null;
			}
		}
		if (player != null && player.isPlaying()) {
			player.stop();
			handler.removeCallbacks(updateThread);
		}
		// If a cached file named after the stop title exists and no file with the image name does,
		// the title file is renamed to the image name. For example, titleArray "Hall" and
		// imageArray "a.png" turn Hall.png into a.png.
		if (titleArray.size() > count) {
			System.out.println(titleArray.size() + "," + count);
			File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/"
					+ titleArray.get(count) + ".png");
			File refPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/"
					+ imageArray.get(count));
			if (fPath.exists() && !refPath.exists()) {
				fPath.renameTo(refPath);
			}
		}
		// Only manual mode cancels the polling timer here.
		if (!signAuto) {
			close();
		}

		// Ends the beacon loop and any running scan so neither outlives the screen.
		handler2.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
		stopScan();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		// Must run before anything else, because onPause and onDestroy use mScanner and handler2
		// without null checks.
		initBluetooth();
		// Marks this instance as the one that releases the static player in onDestroy.
		owner = this;
		// 初始化变量
		init();

		// 下载图片
		PicAsyncTask picAsyncTask = new PicAsyncTask();
		picAsyncTask.execute();

		// 下载音频文件
		FileAsyncTask fileAsyncTask = new FileAsyncTask();
		fileAsyncTask.execute();

		setAuto();
		prgBar = CustomProgressDialog.createDialog(cxt);
		prgBar.show();
		// run() is called directly, so it only queues message 1 on the UI thread. That message is
		// handled after onCreate returns and the layout exists.
		treadInitView = new InitViewThread();
		treadInitView.run();
		signAuto = pre.getBoolean("auto", false);

		signTime = true;
		if (myClick) {
			myClick();
			myClick = false;
		}
	}

	/*
	 * 蓝牙功能提取
	 */
	private void initBluetooth() {
		// Binds annotated views of this activity. The scanner reports each found device to
		// mLeScanCallback.
		ButterKnife.inject(this);

		mDeviceStore = new BluetoothLeDeviceStore();
		mBluetoothUtils = new BluetoothUtils(this);
		mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
		deviceListView = (ListView) findViewById(R.id.beacon_left_list);
		sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Created on the UI thread, so the scan loop posted to it runs there too.
		handler2 = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// btnMusic is static and may have been reassigned by another screen, so the click listener
		// is attached again each time this screen starts.
		if (btnMusic != null) {
			btnMusic.setOnClickListener(musicClick);
		}
	}

	// 初始化UI样式
	private void initRoom() {
		// signAnim starts true; setListView flips it after each room, so neighbouring slots get
		// opposite animation flags.
		signAnim = true;
		Log.i(TAG, "init rooom mlistViewsize:" + mListViews.size());
		myAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(myAdapter);

		// Swaps ViewPager's internal scroller for FixedSpeedScroller so that every page change
		// animates over 500 ms. If reflection fails, the default scroller stays and the exception
		// is ignored.
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mViewPager.getContext(), null);
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// Buttons, dots and the seek bar must exist first, because setCurrentItem in the next step
		// fires onPageSelected, which calls setPro and updateIVBG.
		initProgressBtns();
		if (!signAuto) {
			initAutoUIOff();
		} else {
			initAutoUIOn();
		}
	}

	/**
	 * With sign false the manual controls show and the auto panel and its spinner stop. With sign
	 * true the loading dialog closes, the auto panel shows and the manual controls hide.
	 */
	private void show(boolean sign) {
		if (!sign) {
			progressLL.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			if (ll_auto != null) {
				ll_auto.setVisibility(View.GONE);
				if (rotateAnim != null) {
					rotateAnim.cancel();
				}
			}
		} else {
			if (prgBar.isShowing()) {
				prgBar.dismiss();
			}
			setAuto();
			progressLL.setVisibility(View.GONE);
			left.setVisibility(View.GONE);
			right.setVisibility(View.GONE);
		}

	}

	private void setAuto() {
		txt_auto.setVisibility(View.VISIBLE);
		// The auto panel is built only on the first call; later calls only show it again and
		// restart the spinner on img_loading.
		if (ll_auto == null) {
			ll_auto = (LinearLayout) findViewById(R.id.ll_auto);
			listItemLayoutParams = setParams.setLLLPs(
					LinearLayout.LayoutParams.MATCH_PARENT, 200);
			ll_auto.setLayoutParams(listItemLayoutParams);
			ll_auto.setPadding(0, setSize.getH(20), 0, 0);
			img_loading = (ImageView) findViewById(R.id.img_loading);
			initRotateAnim();
			img_loading = setImg(R.id.img_loading, R.drawable.loading, 40, 40,
					Conf.LINEAR_LAYOUT);
			img_loading.setAnimation(rotateAnim);
			rotateAnim.start();
			img_loading_auto = setImg(R.id.img_loading_auto,
					R.drawable.checkbox, 39, 40, Conf.LINEAR_LAYOUT, 0, 2, 10, 0);
			img_loading_auto.setOnTouchListener(autoTouch);
		} else {
			ll_auto.setVisibility(View.VISIBLE);
			if (rotateAnim != null) {
				img_loading.setAnimation(rotateAnim);
				rotateAnim.start();
			}
		}
	}

	/*
	 * 删除已经下载过的数组数据
	 */
	private void clearArray() {
		idArray.clear();
		titleArray.clear();
		descriptionArray.clear();
		imageArray.clear();
		typeArray.clear();
		idArray.clear();
		collectArray.clear();
		providerArray.clear();
		newFileArray.clear();
		fileArray.clear();
	}

	/**
	 * 初始化变量和界面
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		// Server address and token from preferences are passed to GetMap and also used to build
		// the download URLs.
		server = pre.getString("server", "");
		token = pre.getString("token", "");
		gm = new GetMap(cxt, server, token);
		signAuto = pre.getBoolean("auto", false);
		time = (TimeWidget) findViewById(R.id.clock);
		time.setPadding(0, 0, setSize.getW(3), setSize.getH(2));
		time.setTextColor(getResources().getColor(R.color.white));
		time.setTextSize(DisplayUtil.px2sp(cxt, 25.0f));

		// Three room slots are enough because only the current page and its two neighbours are
		// ever filled.
		sum = 3;
		rooms = new InitRoom[sum];
		for (int i = 0; i < sum; i++) {
			rooms[i] = new InitRoom();
		}

		// Auto mode starts at the intent's "id" or the stored "id". Manual mode starts at the
		// stored "count", which the page listener and the back key keep up to date.
		if (signAuto) {
			intent = getIntent();
			count = intent.getIntExtra("id", -1);
			if (count == -1) {
				count = pre.getInt("id", 0);
			}
		} else {
			intent = getIntent();
			count = pre.getInt("count", 0);
		}

		currId = count;
		countOld = count;
		clearArray(); // 删除数组数据
		// One row per tour stop, ordered by sequence with null sequences last and then by
		// tourstopid. The title and description come through translation rows, with empty strings
		// for missing values.
		c = db
				.rawQuery(
						"select provider, collect, place.placeid, placetype, IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2 from tourstop join place on place.placeid = tourstop.placeid join translation as t1 on t1.original = place.title left join translation as t2 on t2.original = place.description join placetype on placetype.placetypeid = place.placetypeid ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid",
						null);
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// The first and last rows are skipped, so page i is row i + 1. For example, 6 rows
				// give pages 0 to 3 from rows 1 to 4.
				if (i != 0 && i != c.getCount() - 1) {
					titleArray.add(GetSqlStr.getSqlName(c, "ch1", "eng1"));
					descriptionArray.add(GetSqlStr.getSqlName(c, "ch2",
							"eng2"));
					imageArray.add(c.getString(c
							.getColumnIndex("path")));
					typeArray.add(c.getString(c
							.getColumnIndex("placetype")));
					idArray.add(c.getInt(c.getColumnIndex("placeid")));
					collectArray.add(c.getInt(c
							.getColumnIndex("collect")));
					providerArray.add(c.getString(c
							.getColumnIndex("provider")));
					posArray.add(0);
				}
			}
		}
		c.close();

		// Reads the same ordering again and skips the same two rows, so fileArray lines up index
		// for index with idArray.
		c = db
				.rawQuery(
						"select placeid from tourstop ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid",
						null);
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				if (i != 0 && i != c.getCount() - 1) {
					Cursor c2 = db
							.rawQuery(
									"select fileid from file where file_type = 'audio' and placeid = "
											+ c.getString(c
													.getColumnIndex("placeid")),
									null);
					// Only the first audio row of a stop is used. A stop without one gets "" so
					// the indexes stay aligned.
					if (c2.getCount() > 0) {
						// 如果文件存在
						c2.moveToFirst();
						fileArray
								.add(c2.getString(c2.getColumnIndex("fileid")));
					} else {
						fileArray.add("");
					}
					c2.close();
				}
			}
		}
		c.close();

		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();

		// Both branches inflate a fresh room view and register it; mListViews holds exactly the
		// three slot views in slot order.
		for (int i = 0; i < sum; i++) {
			if (views[i] == null) {
				views[i] = mInflater.inflate(R.layout.room, null);
				rooms[i].setInitRoom(sh, sw, views[i], cxt,
						db, bmCache, handler, updateThread, bg, setSize,
						signAuto, pre, language);
				mListViews.add(views[i]);
			} else {
				views[i] = mInflater.inflate(R.layout.room, null);
				rooms[i].setInitRoom(sh, sw, views[i], cxt,
						db, bmCache, handler, updateThread, bg, setSize,
						signAuto, pre, language);
				mListViews.add(views[i]);
			}
		}

		// Each audio file is opened once as a probe; each probe is released before the next, and
		// the last after the loop.
		int n = fileArray.size();
		for (int i = 0; i < n; i++) {
			String path = fileArray.get(i);
			if (player != null) {
				player.release();
				player = null;
			}
			try {
				player = MediaPlayer.create(
						getApplicationContext(),
						GetFileUri.getFileinSD(path));
			} catch (Exception e) {
				player = null;
			}
			// MediaPlayer.create returns null when it cannot open the file. Any named file that
			// fails to open is queued in newFileArray for FileAsyncTask, and its cached copy is
			// deleted.
			if (!path.trim().equals("")) {
				if (player == null) {
					newFileArray.add(path);
					File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + path);
					if (fPath.exists()) {
						fPath.delete();
					}
				}
			}
		}
		if (player != null) {
			player.release();
			player = null;
		}

		System.out.println(newFileArray);
		if (count == idArray.size() - 1) {
			sign = true;
		}

		// Children fade in in reverse order, each delayed by 0.3 of the animation length.
		Animation anim = AnimationUtils.loadAnimation(cxt, R.anim.fade_in);
		controller = new LayoutAnimationController(anim);
		controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
		controller.setDelay(0.3f);

		fLayout = (FrameLayout) findViewById(R.id.fLayout);
		fLayout.setBackgroundColor(getResources().getColor(R.color.blue));
		fLayout.setLayoutAnimation(controller);

		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		llTitle.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, setSize.getH(60)));
		bg = cxt.getResources().getDrawable(
				R.drawable.navigation_title_bg);
		llTitle.setBackgroundDrawable(bg);
		listLayoutParams = setParams.setLLLPs(60, 44);
		listLayoutParams.leftMargin = setSize.getW(5);
		ll_music = (LinearLayout) findViewById(R.id.ll_music);

		btnMusic = (Button) findViewById(R.id.btnMusic);
		btnMusic.setLayoutParams(listLayoutParams);
		bg = getResources().getDrawable(R.drawable.music_null);
		btnMusic.setBackgroundDrawable(bg);
		seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		bg = cxt.getResources().getDrawable(
				R.drawable.seekbar_color3);
		seekBar.setProgressDrawable(bg);
		bg = cxt.getResources().getDrawable(
				R.drawable.seekbar_thumb2);
		seekBar.setThumb(bg);
		seekBar.setLayoutParams(setParams.setLLLPs(215, LinearLayout.LayoutParams.WRAP_CONTENT));
		seekBar.setPadding(setSize.getW(20), 0, setSize.getW(23), 0);
		seekBar.setOnSeekBarChangeListener(seekBarChange);
		// With signPlay false, getAudio builds a new player for the starting page.
		signPlay = false;
		getAudio();
		listLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The checkbox icon beside the auto title reflects the auto flag read from preferences.
		if (signAuto) {
			autoCheckIcon = getResources().getDrawable(R.drawable.checkbox);
		} else {
			autoCheckIcon = getResources().getDrawable(
					R.drawable.checkbox_empty);
		}

		txt_auto_title = (TextView) findViewById(R.id.txt_auto_title);
		txt_auto_title.setTextSize(DisplayUtil.px2sp(cxt, 21.0f));
		txt_auto_title.setText(getResources().getString(
				R.string.navigation_txt_auto));

		getAutoH = setSize.getH(37);
		getAutoW = setSize.getW(getAutoH, 36.0f, 37.0f);

		autoCheckIcon.setBounds(0, 0, getAutoW, getAutoH);
		txt_auto_title.setCompoundDrawables(autoCheckIcon, null, null, null);
		txt_auto_title.setOnTouchListener(autoTouch);

		myAnimation_Out = AnimationUtils.loadAnimation(cxt, R.anim.ani_out_2);
		myAnimation_Out.setFillAfter(true);
		mViewPager = (ViewPager) findViewById(R.id.myPager);

		mViewPager.setPadding(0, setSize.getH(70), 0, 0);
		mViewPager.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, setSize.getH(815)));

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Taken before getAudio replaces the player, so it still belongs to the page being
				// left. It is stored for that page further down.
				if (player != null) {
					pos = player.getCurrentPosition();
				} else {
					pos = 0;
				}

				bool = true;
				count = arg0;
				countOld = count;
				pre.edit().putInt("count", count).commit();
				// In manual mode signPause false keeps updateThread idle until the user presses
				// play; auto mode lets it track playback at once.
				if (!signAuto) {
					signPause = false;
				} else {
					signPause = true;
				}
				getAudio();
				setPro();

				// Restores the saved position of the newly selected page and sizes the seek bar to
				// the new track.
				if (player != null) {
					player.seekTo(posArray.get(count));
					seekBar.setMax(player.getDuration());
					seekBar.setProgress(player.getCurrentPosition());
				}

				if (count > 0) {
					bg = cxt.getResources().getDrawable(
							R.drawable.left_btn_selector);
					left.setBackgroundDrawable(bg);
				}

				// A step of exactly one page preloads the next neighbour into its slot. Moving
				// forward to page 4 fills slot (4 % 3 + 1) % 3 = 2 with page 5, and moving back to
				// page 3 fills slot (0 + 2) % 3 = 2 with page 2. Jumps of more than one page
				// preload nothing and store no position.
				if (arg0 - argOld == 1 && argOld != -1) {
					// 向后翻页，预加载下一页
					if (arg0 < idArray.size() - 1) {
						setUI((arg0 % 3 + 1) % 3, arg0 + 1);
						posArray.set(arg0 - 1, pos);

					}
				} else if (arg0 - argOld == -1 && argOld != -1) {
					// 向前翻页，预加载上一页
					if (arg0 != 0) {
						setUI((arg0 % 3 + 2) % 3, arg0 - 1);
						posArray.set(arg0 + 1, pos);
					} else {
						posArray.set(arg0 + 1, pos);
					}
				}
				argOld = arg0;

				if (player != null && player.isPlaying()) {
					bg = cxt.getResources().getDrawable(
							R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(bg);
					isPlaying = true;
				} else {
					// musicNull picks the grey icon for pages without playable audio.
					if (!musicNull) {
						bg = cxt.getResources().getDrawable(
								R.drawable.music_play);
					} else {
						bg = cxt.getResources().getDrawable(
								R.drawable.music_null);
					}
					btnMusic.setBackgroundDrawable(bg);
					isPlaying = false;
				}
			}

			private void setUI(int slot, int page) {
				setListView(slot, page);
			}
		});

		// The auto label and error text are set up only once per screen, because later calls find
		// txt_auto already set.
		if (txt_auto == null) {
			txt_auto = (TextView) findViewById(R.id.txt_auto);
			setPadding(txt_auto, 0, 0, 10, 0);
			txt_auto.setTextSize(DisplayUtil.px2sp(cxt, 38.0f));
			txt_auto.setText(getResources().getString(R.string.auto));
			txt_auto.setTextColor(getResources().getColor(R.color.blue_n));
			txt_auto.setOnTouchListener(autoTouch);
			txt_auto.setVisibility(View.GONE);
			txt_err = (TextView) findViewById(R.id.txt_err);
			txt_err.setPadding(0, setSize.getH(5), 0, 0);
			txt_err.setGravity(Gravity.CENTER);
			txt_err.setTextSize(DisplayUtil.px2sp(cxt, 30.0f));
			txt_err.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 按是否自动显示界面
	 */
	private void myClick() {
		show(signAuto);
	}

	/**
	 * 初始化与进度条相关的控件
	 */
	public void initProgressBtns() {
		progressLL = (LinearLayout) findViewById(R.id.progressLL);
		progressLL.setLayoutParams(setParams.setLLLPs(
				LinearLayout.LayoutParams.MATCH_PARENT, 155));
		right = (Button) findViewById(R.id.rightBtn);
		left = (Button) findViewById(R.id.leftBtn);

		bg = cxt.getResources().getDrawable(R.drawable.right_btn_selector);
		right.setBackgroundDrawable(bg);

		bg = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
		left.setBackgroundDrawable(bg);
		// On page 0 the left button is shown as disabled.
		if (count == 0) {
			bg = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(bg);
		}

		// Both arrow buttons share one 130 by 130 design-unit size; setSize scales it to the
		// screen.
		getH = setSize.getH(130);
		getW = setSize.getW(getH, 130.0f, 130.0f);
		listItemLayoutParams = new LinearLayout.LayoutParams(getW, getH);
		setMargins(listItemLayoutParams, 10, 0, 10, 5);
		right.setLayoutParams(listItemLayoutParams);
		right.setOnClickListener(myListener);

		left.setLayoutParams(listItemLayoutParams);
		left.setOnClickListener(myListener);

		// 数组，用来存放所有小圆点
		ivArray = new ImageView[idArray.size()];
		len = ivArray.length;
		// lenSingle is the number of dots per row. Up to 10 stops use one row, up to 20 use two,
		// up to 30 use three and up to 40 use four, each rounded up. For example, 15 stops give 8
		// per row, and 22 give 21 / 3 + 1 = 8. With 0 stops, 0 % 10 is 0 and lenSingle becomes 10.
		if (len <= 10) {
			// 如果小于等于10个，显示一排
			lenSingle = len % 10;
			if (lenSingle == 0) {
				// 如果刚好能被整除
				lenSingle = 10;
			}
		} else if (len <= 20) {
			// 若是小于等于20个，显示两排
			if (len % 2 == 0) {
				// 如果刚好能被整除
				lenSingle = len / 2;
			} else {
				lenSingle = (len - 1) / 2 + 1;
			}
		} else if (len <= 30) {
			if (len % 3 == 0) {
				lenSingle = len / 3;
			} else if ((len - 1) % 3 == 0) {
				lenSingle = (len - 1) / 3 + 1;
			} else if ((len + 1) % 3 == 0) {
				lenSingle = (len + 1) / 3 + 1;
			}
		} else if (len <= 40) {
			if (len % 4 == 0) {
				lenSingle = len / 4;
			} else {
				lenSingle = (len - 1) / 4 + 1;
			}
		}

		bar = (MySeekBar) findViewById(R.id.seekBar);
		bg = cxt.getResources()
				.getDrawable(R.drawable.seekbar_color);
		bar.setProgressDrawable(bg);
		bg = cxt.getResources()
				.getDrawable(R.drawable.seekbar_thumb);
		bar.setThumb(bg);
		// Above 40 stops, a seek bar with max len replaces the dots and its progress follows
		// count.
		if (len > 40) {
			bar.setLayoutParams(setParams.setLLLPs(290, LinearLayout.LayoutParams.WRAP_CONTENT));
			bar.setMax(len);
			bar.setProgress(count);
		} else {
			bar.setLayoutParams(setParams.setLLLP(0, 0));

			bar.setVisibility(View.INVISIBLE);
			rowWidth = setSize.getW(255);
			// Gap per dot when lenSingle dots share the row width with lenSingle + 1 equal gaps.
			// setDotMargins halves it into left and right margins.
			sDistance = (rowWidth - (setSize.getW(15)) * lenSingle)
					/ (lenSingle + 1);
			bDistance = (rowWidth - (setSize.getW(27)) * lenSingle)
					/ (lenSingle + 1);

			// Row containers are counted at 10 dots per row (len / 10 rounded up), while the dots
			// wrap every lenSingle. For example, 25 stops give 3 rows and lenSingle 9, placing
			// dots 0-8, 9-17 and 18-24.
			int sum = len / 10;
			if (len % 10 == 0) {
				LLs = new LinearLayout[sum];
			} else {
				LLs = new LinearLayout[sum + 1];
			}

			for (int i = 0; i < LLs.length; i++) {
				LLs[i] = new LinearLayout(this);
				LLs[i].setOrientation(LinearLayout.HORIZONTAL);

				LLs[i].setLayoutParams(setParams.setLLLP(rowWidth,
						setSize.getH(25)));
				LLs[i].setGravity(Gravity.CENTER);
			}

			if (len < 10 && LLs.length > 0) {
				LLs[0].setGravity(Gravity.CENTER);
			}

			smallDotLayoutParams = new LinearLayout.LayoutParams(
					setSize.getW(15), setSize.getH(15));
			bigDotLayoutParams = new LinearLayout.LayoutParams(
					setSize.getW(25), setSize.getH(25));
			int countLLs = 0;
			for (int i = 0; i < len; i++) {
				ivArray[i] = new ImageView(cxt);
				ivArray[i].setScaleType(ImageView.ScaleType.FIT_XY);
				setDotMargins();
				// Only dot 0 starts large, whatever the starting page; updateIVBG later moves the
				// large dot to count.
				if (i != 0) {
					ivArray[i].setImageBitmap(bmCache.getBitmap(
									R.drawable.progress_off,
									cxt));
					ivArray[i].setLayoutParams(smallDotLayoutParams);
				} else {
					ivArray[i].setImageBitmap(bmCache.getBitmap(
									R.drawable.progress_on,
									cxt));
					ivArray[i].setLayoutParams(bigDotLayoutParams);
				}
				// Moves to the next row each time i reaches a multiple of lenSingle.
				if (i % lenSingle == 0 && i != 0) {
					countLLs++;
				}
				LLs[countLLs].addView(ivArray[i]);
			}

			for (LinearLayout ll : LLs) {
				progressLL.addView(ll);
			}
			setBmRecycled();
		}
		// The seek bar is made visible in both cases, but in dot mode it has a zero-size layout.
		right.setVisibility(View.VISIBLE);
		left.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
	}

	private void setBmRecycled() {
		// Drops the reference to bm when it still holds a bitmap that is not recycled.
		if (bm != null && !bm.isRecycled()) {
			bm.isRecycled();
			bm = null;
		}
	}

	/**
	 * 更新进度条状态
	 */
	public void updateIVBG() {
		// Margins are set again before the dots are redrawn: the dot at count gets the large image
		// and params, all others the small ones.
		setDotMargins();
		for (int i = 0; i < ivArray.length; i++) {
			if (count != i) {
				ivArray[i].setImageBitmap(bmCache.getBitmap(
								R.drawable.progress_off, cxt));
				ivArray[i].setLayoutParams(smallDotLayoutParams);
			} else {
				ivArray[i].setImageBitmap(bmCache.getBitmap(
								R.drawable.progress_on, cxt));
				ivArray[i].setLayoutParams(bigDotLayoutParams);
			}
		}
	}

	private void setDotMargins() {
		// If the dot params, context or cache are not ready, the whole progress area is built
		// first through initProgressBtns.
		if (smallDotLayoutParams != null && cxt != null && bmCache != null) {
			smallDotLayoutParams.setMargins(sDistance / 2, 0, sDistance / 2, 0);
			bigDotLayoutParams.setMargins(bDistance / 2, 0, bDistance / 2, 0);
		} else {
			initProgressBtns();
			Log.e(TAG, "sLLP is null");
		}

	}

	private void restoreNullParams() {
		// Rebuilds the context, screen-size helpers, dot params, bitmap cache and database. It
		// then appends the stop rows exactly as init does and resizes the dot array to the list
		// length.
		cxt = this;
		DisplayMetrics display = getResources().getDisplayMetrics();
		sw = display.widthPixels;
		sh = display.heightPixels;
		System.out.println("sw:" + sw + ",sh:" + sh);
		setSize = new SetSize(sw, sh);
		setParams = new SetLayoutParams(setSize);
		smallDotLayoutParams = new LinearLayout.LayoutParams(
				setSize.getW(15),
				setSize.getH(15));
		bigDotLayoutParams = new LinearLayout.LayoutParams(
				setSize.getW(25),
				setSize.getH(25));
		bmCache = BitmapCache.getInstance();

		if (db == null) {
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}

		c = db
				.rawQuery(
						"select provider, collect, place.placeid, placetype, IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2 from tourstop join place on place.placeid = tourstop.placeid join translation as t1 on t1.original = place.title left join translation as t2 on t2.original = place.description join placetype on placetype.placetypeid = place.placetypeid ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid",
						null);
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				if (i != 0 && i != c.getCount() - 1) {
					titleArray.add(GetSqlStr.getSqlName(c, "ch1", "eng1"));
					descriptionArray.add(GetSqlStr.getSqlName(c, "ch2",
							"eng2"));
					imageArray.add(c.getString(c
							.getColumnIndex("path")));
					typeArray.add(c.getString(c
							.getColumnIndex("placetype")));
					idArray.add(c.getInt(c.getColumnIndex("placeid")));
					collectArray.add(c.getInt(c
							.getColumnIndex("collect")));
					providerArray.add(c.getString(c
							.getColumnIndex("provider")));
					posArray.add(0);
				}
			}
		}
		c.close();
		// 数组，用来存放所有小圆点
		ivArray = new ImageView[idArray.size()];
		len = ivArray.length;
	}

	private void startProgressDialog() {
		if (progressBar != null) {
			progressBar.show();
		}
	}

	private void stopProgressDialog() {
		if (progressBar != null) {
			progressBar.dismiss();
		}
	}

	private void signAuto() {
	}

	/**
	 * Prepares 40 by 32 design-unit layout params with a right margin.
	 */
	private void setWiFiImg() {
		getH = setSize.getH(32);
		getW = setSize.getW(getH, 40.0f, 32.0f);
		listLayoutParams = new LinearLayout.LayoutParams(getW, getH);
		listLayoutParams.rightMargin = setSize.getH(5);
	}

	private View.OnClickListener myListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Right advances one page while a later page exists, updating the bar or the dots.
			if (v == right) {
				// Arriving at the last page sets sign2, so the next right press opens
				// SurveyActivity while count stays a page index. sign2 starts true, so a right
				// press made while already on the last page goes straight to the survey.
				if (count < ivArray.length - 1) {
					sign2 = false;
					mViewPager.setCurrentItem(++count);

					if (len > 40) {
						bar.setProgress(count);
						if (count == len) {
							bar.setProgress(100);
						}
					} else {
						updateIVBG();
					}
				}
				// Arriving on page 1 re-enables the left button's look.
				if (count == 1) {
					bg = cxt.getResources().getDrawable(
							R.drawable.left_btn_selector);
					left.setBackgroundDrawable(bg);
				}
				System.out.println(count + "," + ivArray.length);
				// Example with 5 pages on page 3: the press moves to page 4 with sign2 false, so
				// no survey opens, and sign2 then becomes true. The next press cannot advance,
				// sign2 is true, and SurveyActivity opens.
				if (count == ivArray.length || sign2) {
					intent.putExtra("sign", "left");
					intent.setClass(cxt, SurveyActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
				// On the last page the next right press leaves the tour.
				sign2 = count == ivArray.length - 1;
			} else if (v == left) {
				// Left clears the last-page flag, so a right press after stepping back advances
				// again instead of leaving.
				sign2 = false;
				// A past-the-end count (the right button no longer sets one) is undone before
				// stepping back, so the pager target stays a real page.
				if (count == ivArray.length) {
					count--;
				}
				if (count > 0) {
					mViewPager.setCurrentItem(--count);

					if (len > 40) {
						bar.setProgress(count);
						if (count == 0) {
							bar.setProgress(0);
						}
					} else {
						updateIVBG();
					}
				}
				// On page 0 the left button is shown as disabled.
				if (count == 0) {
					bg = cxt.getResources().getDrawable(
							R.drawable.left_btn_unable);
					left.setBackgroundDrawable(bg);
				}
			}
		}
	};

	/**
	 * 控制是否自动TextView的点击方法
	 */
	View.OnTouchListener autoTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts on release only and consumes every touch. The first release ever shows a
			// confirmation dialog and stores "dialog" false; later releases toggle auto mode
			// directly.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按下
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				if (pre.getBoolean("dialog", true)) {
					getDialog(cxt,
							getResources().getString(R.string.dialog_auto))
							.show();
					pre.edit().putBoolean("dialog", false).commit();
				} else {
					getAutoTouch();
				}
			}
			return true;
		}
	};

	// Handle 处理延时操作
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	// 播放音频线程
	private Runnable updateThread = new Runnable() {

		public void run() {
			// Works only while the user is not dragging the seek bar and playback is meant to run.
			if (signSbarTouch && signPause) {
				if (player != null) {
					// A player that has stopped while still flagged as playing is treated as
					// finished. It rewinds, clears the saved position and shows the play or grey
					// icon.
					if (!player.isPlaying() && isPlaying) {
						seekBar.setProgress(0);
						player.seekTo(0);
						posArray.set(count, 0);
						if (!musicNull) {
							bg = cxt.getResources().getDrawable(
									R.drawable.music_play);
						} else {
							bg = cxt.getResources().getDrawable(
									R.drawable.music_null);
						}
						btnMusic.setBackgroundDrawable(bg);
						isPlaying = false;
						signAuto();
					} else {
						if (!musicNull) {
							seekBar.setMax(player.getDuration());
							seekBar.setProgress(player.getCurrentPosition());

							// Each sample whose position equals the previous nonzero one adds one
							// to signPlayCount. The tenth such sample sets isPlaying true and
							// resets the counter, so the next pass handles a stalled player like a
							// finished one.
							if (oldPlayPos == player.getCurrentPosition()
									&& oldPlayPos != 0 && signPause) {
								signPlayCount++;
								if (signPlayCount == 10) {
									isPlaying = true;
									signPlayCount = 0;
								}
							}
							oldPlayPos = player.getCurrentPosition();
						}
					}
				}
			}
			// Posts itself again with no delay, so it runs on every pass of the main loop until
			// removeCallbacks removes it.
			handler.post(updateThread);
		}
	};

	// 按钮播放音乐点击事件
	View.OnClickListener musicClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Does nothing until getAudio has created a player for the page. Play seeks to the
			// page's saved position first; pause stores the current position.
			if (signPlay) {
				if (!isPlaying && player != null) {
					signPause = true;
					try {
						player.seekTo(posArray.get(count));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					player.start();
					bg = cxt.getResources().getDrawable(
							R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(bg);
					isPlaying = true;
				} else if (player != null) {
					signPause = false;
					isPlaying = false;
					pos = player.getCurrentPosition();
					posArray.set(count, pos);
					player.pause();
					bg = cxt.getResources().getDrawable(
							R.drawable.music_play);
					btnMusic.setBackgroundDrawable(bg);
				}
			}
		}
	};

	// 移动时，调用此函数
	SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			signSbarTouch = false;// 当拖动SeekBar的时候，不让SeekBar走动
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// 停止拖动SeekBar的时候，让歌曲和SeekBar都跳到同样的位置
			if (player != null) {
				// Moves playback to wherever the thumb was released; progress is in milliseconds
				// because the max is set from getDuration.
				player.seekTo(seekBar.getProgress());
			}
			signSbarTouch = true;
		}
	};

	// 获取音乐文件，并且判断是否存在
	private void getAudio() {
		signNull = true;
		// Out-of-range page indexes leave all audio state unchanged, apart from signNull.
		if (count < idArray.size() && count >= 0) {
			path = "";

			Cursor c = db
					.rawQuery(
							"select fileid from file where file_type = 'audio' and placeid = "
									+ idArray.get(count), null);
			if (c.getCount() > 0) {
				// 如果有音频记录
				c.moveToFirst();
				path = c.getString(c.getColumnIndex("fileid"));
				// Only a file already present in the audio folder on the SD card counts as
				// playable. Otherwise fileNull greys the button until FileAsyncTask calls
				// setMusic.
				fPath = new File(Conf.SDCARD_AUDIO + path);
				System.out.println("声音：" + path);
				if (fPath.exists()) {
					btnMusic.setClickable(true);
					bg = getResources().getDrawable(R.drawable.music_play);
					btnMusic.setBackgroundDrawable(bg);

					seekBar.setVisibility(View.VISIBLE);
					musicNull = false;
					// When no player belongs to this screen's flow yet, a new one is created and
					// the progress loop is posted. In auto mode it starts at once.
					if (!signPlay) {
						handler.post(updateThread);
						// A player left from an earlier page is released first.
						if (player != null) {
							player.release();
						}
						// If create returns null in auto mode, start throws. The catch and the
						// null check below both route the page to fileNull.
						player = MediaPlayer.create(
								getApplicationContext(),
								GetFileUri.getFileinSD(path));
						signPlay = true;
						try {
							if (signAuto) {
								player.start();
								signPlay = true;
								isPlaying = true;
								bg = cxt.getResources().getDrawable(
										R.drawable.music_pause);
							}
						} catch (Exception e) {
							fileNull();
							signPlay = false;
							System.out.println("mp3无法读取");
						}
						// In manual mode bg still holds the play icon set above.
						btnMusic.setBackgroundDrawable(bg);
						if (player == null) {
							fileNull();
							signPlay = false;
						}
					} else {
						try {
							// With a player already running, it is replaced only when the page has
							// changed since the last load.
							if (player != null && currId != count) {
								currId = count;
								if (player.isPlaying()) {
									player.stop();
								}
								player.release();
								player = MediaPlayer.create(
										getApplicationContext(),
										GetFileUri.getFileinSD(path));
								signPlay = true;
								try {
									if (signAuto) {
										player.start();
										signPlay = true;
										isPlaying = true;
										bg = cxt.getResources().getDrawable(
												R.drawable.music_pause);
									}
								} catch (Exception e) {
									signPlay = false;
									fileNull();
									System.out.println("mp3无法读取");
								}
								btnMusic.setBackgroundDrawable(bg);
								isPlaying = true;
								if (player == null) {
									fileNull();
									signPlay = false;
								}
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {
					fileNull();
				}
			} else {
				// A stop with no audio row greys the button and stops any track still playing from
				// another page.
				fileNull();
				try {
					if (player != null && player.isPlaying()) {
						player.stop();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
	}

	/**
	 * 如果音频为空
	 */
	private void fileNull() {
		// currId -1 forces the next getAudio call to rebuild the player even on the same page.
		btnMusic.setClickable(false);
		seekBar.setVisibility(View.INVISIBLE);
		musicNull = true;
		signNull = false;
		currId = -1;
		signAuto();
	}

	/**
	 * 当前的切换按钮是开启的
	 */
	private void initAutoUIOn() {
		// Fills slots 0, 1 and 2 with pages count, count + 1 and count + 2. In auto mode the
		// adapter reports one page, so only slot 0, the current stop, is shown.
		for (int i = 0; i < sum; i++) {
			int param = count + i;
			setListView(i, param);
			if (i == 2) {
				mViewPager.setCurrentItem(count);
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}
	}

	/**
	 * 初始化，没有开启的自动
	 */
	private void initAutoUIOff() {
		// Manual mode fills pages count - 1 to count + 1 into slot page % 3, then selects count.
		// For example, count 4 fills pages 3, 4 and 5 into slots 0, 1 and 2; at count 0 pages 0 to
		// 2 are used.
		if (count == 0) {
			for (int i = 0; i < sum; i++) {
				setListView(i, i);
				if (i == 2) {
					mViewPager.setCurrentItem(count);
					prgBar.dismiss();
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if (i < 3) {
					int param = (count - 1) + i;
					if (param < idArray.size()) {
						setListView(param % 3, param);
					}
				}
				if (i == 3) {
					mViewPager.setCurrentItem(count);
					prgBar.dismiss();
				}
			}
		}
	}

	/**
	 * handler处理完成后的操作
	 */
	private void finish(int count, int countNext) {
		// 刷新列表
		for (int i = 0; i < sum; i++) {
			// Here count is the parameter and hides the field, while getAudio reads the field.
			// MyDownTimer passes the old page and has already incremented the field. Slots 0 to 2
			// receive pages count + 1 to count + 3.
			int param = (count) + i + 1;
			if (param < idArray.size()) {
				setListView(i, param);
			}
			if (i == 2) {
				mViewPager.setCurrentItem(countNext);
				// Clearing signPlay makes getAudio build a fresh player for the new page.
				signPlay = false;
				isPlaying = true;
				if (count < idArray.size()) {
					getAudio();
				}
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}

		if (player != null && count < idArray.size()) {
			posArray.set(count, player.getCurrentPosition());
		}
		currId = count;
		countOld = count;

		// Reaching the last stop opens DoorActivity and stores the last index as "count".
		// Otherwise the layout animation is re-armed and the page is saved.
		if (currId == idArray.size() - 1) {
			signTime = false;
			intent.putExtra("sign", "left");
			intent.setClass(cxt, DoorActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			pre.edit().putInt("count", idArray.size() - 1).commit();
		} else {
			fLayout.setLayoutAnimation(controller);
			pre.edit().putInt("count", count).commit();
		}
	}

	// setListView
	private void setListView(int slot, int i) {
		// Indexes outside the stop list are ignored, so callers may pass neighbours past either
		// end.
		if (i >= idArray.size() || i < 0) {
			return;
		} else {
			Cursor c = db
					.rawQuery(
							"select * from question where placeid = "
									+ String.valueOf(idArray.get(i)), null);
			System.out.println("ID是多少：" + String.valueOf(idArray.get(i)));
			// signQuestion is true when the stop has no question rows.
			if (c.getCount() > 0) {
				signQuestion = false;
			} else {
				signQuestion = true;
			}
			c.close();
			path = "";
			c = db
					.rawQuery(
							"select fileid from file where file_type = 'audio' and placeid = "
									+ String.valueOf(idArray.get(i)), null);
			if (c.getCount() > 0) {
				// When a stop has several audio rows, the loop keeps the last one, unlike
				// getAudio, which takes the first.
				while (c.moveToNext()) {
					path = c.getString(c.getColumnIndex("fileid"));
				}
			}
			c.close();

			signHide = false;

			rooms[slot].setParams(titleArray.get(i), descriptionArray.get(i),
					collectArray, imageArray.get(i), signAnim, signHide,
					providerArray.get(i), signQuestion, typeArray.get(i),
					idArray.get(i), path, i, signAuto, idArray.get(i));
			rooms[slot].hideBtnsLL.setVisibility(View.VISIBLE);
			rooms[slot].setBtnAnims();
			signAnim = !signAnim;

		}

	}

	/**
	 * 设置进度条
	 */
	private void setPro() {
		// Mirrors the current page on the bar or the dots and sets the left button's look for
		// pages 0 and 1.
		if (len > 40) {
			bar.setProgress(count);
			if (count == 0) {
				bar.setProgress(0);
			}
		} else {
			updateIVBG();// 滚动条
		}
		if (count == 1) {
			bg = cxt.getResources()
					.getDrawable(R.drawable.left_btn_selector);
			left.setBackgroundDrawable(bg);
		}
		if (count == 0) {
			bg = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(bg);
		}
	}

	public class PicAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			// Runs in the background: each image missing from the cache is downloaded from the
			// server's image endpoint with the token, and its index is published. Failures are
			// printed and skipped.
			httpClient = new MyHttpClient();
			int n = imageArray.size();
			for (int i = 0; i < n; i++) {
				image = imageArray.get(i);
				if (!bmCache.checkPicExist(cxt, image)) {
					String url = server
							+ "/tess/api/ips.php?getimagefile=" + image + "&token=" + token;

					System.out.println("image:" + url);
					try {
						DownloadDB.downImageFile(url, image, Conf.SDCARD,
								httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread with the index of the image just stored.
			int n = Integer.valueOf(values[0].toString());
			// When the page index count is 0, images for pages 0 to 2 go into the slots of the
			// same number. Otherwise only the current page's image is refreshed.
			if (count == 0) {
				boolDownload = true;
			}
			if (boolDownload) {
				if (n == 0 || n == 1 || n == 2) {
					if (bmCache.checkPicExist(cxt, imageArray.get(n))) {
						rooms[n].setImage(imageArray.get(n));
					}
				}
			} else {
				if (n == count) {
					rooms[n % 3].setImage(imageArray.get(n));
				}
			}
			onCancelled();
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			onCancelled();
		}
	}

	private final class FileAsyncTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int n = Integer.valueOf(values[0].toString());
			// 当前下载完成才调用
			fPath = new File(Conf.SDCARD_AUDIO
					+ fileArray.get(count));
			// The music controls are rebuilt only when the file just downloaded (n indexes
			// newFileArray) is the current page's audio and it is on the SD card.
			if (newFileArray.get(n).equals(fileArray.get(count)) && fPath.exists()) {
				setMusic();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			onCancelled();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Downloads, in the background, each queued audio file not yet in the SD audio folder,
			// publishing its index in newFileArray. Empty names and failed downloads are skipped.
			httpClient = new MyHttpClient();
			for (int i = 0; i < newFileArray.size(); i++) {
				fPath = new File(Conf.SDCARD_AUDIO
						+ newFileArray.get(i));
				if (!fPath.exists() && !newFileArray.get(i).equals("")) {
					String url = server
							+ "/tess/api/ips.php?getfile="
							+ newFileArray.get(i)
							+ "&token=" + token;
					System.out.println("file:" + url);
					try {
						DownloadDB.downImageFile(url, newFileArray.get(i),
								Conf.SDCARD_AUDIO, httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

	}

	/**
	 * 切换是否自动的具体操作
	 */
	private void getAutoTouch() {
		// Flips and stores the auto flag, saves the playback position, then restarts the tour in
		// the other mode. Auto mode goes to NavigationLoadingActivity and manual mode to
		// NavigationActivity, and both branches finish this screen and store count.
		signAuto = !signAuto;
		pre.edit().putBoolean("auto", signAuto).commit();
		if (count < idArray.size() && player != null) {
			pos = player.getCurrentPosition();
			posArray.set(count, pos);
		}

		if (!signAuto) {
			signPause = false;
		} else {
			signPause = true;
		}
		currId = count;

		if (signAuto) {
			close();
			myClick = true;
			signLoading = true;
			intent.setClass(cxt,
					NavigationLoadingActivity.class);
			intent.putExtra("sign", signLoading);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			signLoading = false;
			pre.edit().putInt("count", count).commit();
			finish();
		} else {
			close();
			pre.edit().putBoolean("auto", false).commit();
			pre.edit().putInt("count", count).commit();
			intent.setClass(cxt, NavigationActivity.class);
			startActivity(intent);
			overridePendingTransition();
			finish();
		}
	}

	/**
	 * 释放资源
	 */
	private void close() {
		// Detaches the last background drawable from its view and cancels the polling timer, if
		// one was started.
		if (bg != null) {
			bg.setCallback(null);
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 切换自动模式的提示对话框
	 */
	public AlertDialog getDialog(Context cxt, String msg) {
		// Confirming toggles auto mode through getAutoTouch; cancelling only closes the dialog.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				cxt);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
		builder.setMessage(msg);
		builder.setPositiveButton(
				cxt.getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getAutoTouch();

					}
				});
		builder.setNegativeButton(
				cxt.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * 计时器的操作
	 */
	public class MyDownTimer extends CountDownTimer {

		public MyDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When time runs out while the screen is active, the tour advances one page. n keeps
			// the old page and the field is pre-incremented, so finish(n, n + 1) selects the next
			// page.
			if (signTime) {
				int n = count;
				finish(n, ++count);

			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			System.out.println(millisUntilFinished);
		}

	}

	public void setMargins(LinearLayout.LayoutParams listItemLayoutParams,
			int left, int top, int right, int bottom) {
		// Horizontal margins are scaled by width and vertical ones by height.
		listItemLayoutParams.setMargins(setSize.getW(left),
				setSize
						.getH(top),
				setSize.getW(right),
				setSize.getH(bottom));
	}

	public void setMusic() {
		// Called after an audio download finishes. It reloads the page's audio, sets the button
		// icon from the real play state, and plays the show animation on the music bar.
		getAudio();
		if (player != null && player.isPlaying()) {
			bg = cxt.getResources().getDrawable(R.drawable.music_pause);
			btnMusic.setBackgroundDrawable(bg);
			isPlaying = true;
		} else {
			if (!musicNull) {
				bg = cxt.getResources().getDrawable(R.drawable.music_play);
			} else {
				bg = cxt.getResources().getDrawable(R.drawable.music_null);
			}
			btnMusic.setBackgroundDrawable(bg);
			isPlaying = false;
		}
		Animation animMusic = AnimationUtils.loadAnimation(cxt,
				R.anim.img_show2);
		ll_music.setAnimation(animMusic);
		animMusic.start();
	}

	/**********************************
	 * ble的逻辑
	 **************************************/
	/*
	 * 5秒后开始扫描
	 */
	private void initBle() {
		// timer2 fires once after 5 s; onPause cancels it and onResume starts it again in auto
		// mode.
		timer2.start();
	}

	private CountDownTimer timer2 = new CountDownTimer(5000, 5000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			startScan();
			// The interval equals the total time, so only onFinish matters. It starts the first
			// scan and the repeating run() loop.
			handler2.post(NavigationActivity_ble.this);
		}
	};

	/*
	 * 启动扫描
	 */
	public void startScan() {
		boolean mIsBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean mIsBluetoothLePresent = mBluetoothUtils
				.isBluetoothLeSupported();
		// Each scan starts from an empty device store with a new list adapter, so results never
		// carry over between 2-second cycles.
		mDeviceStore.clear();
		mLeDeviceListAdapter = new LeDeviceListAdapter(this,
				mDeviceStore.getDeviceCursor());
		deviceListView.setAdapter(mLeDeviceListAdapter);
		mBluetoothUtils.askUserToEnableBluetoothIfNeeded();

		// Scanning starts only when Bluetooth is on and LE is supported; otherwise the user is
		// only asked to enable it.
		if (mIsBluetoothOn && mIsBluetoothLePresent) {
			mScanner.scanLeDevice(-1, true);
			invalidateOptionsMenu();
		}

	}

	@Override
	public void run() {
		// Each cycle stops the scan, reads the minors collected by the list adapter, starts a new
		// scan and reposts itself after 2000 ms. onPause, onDestroy or a matched beacon removes
		// it.
		mScanner.scanLeDevice(-1, false);
		stopScan();
		getPersonAddress(mLeDeviceListAdapter.minorperson);

		startScan();
		handler2.postDelayed(this, 2000);
	}

	private List<String> minorperson;

	private void getPersonAddress(List<String> list) {
		minorperson = new ArrayList<String>();
		int size;
		try {
			// A null list makes addAll throw, and the method returns without doing anything.
			minorperson.addAll(list);
			size = minorperson.size();
		} catch (Exception e) {
			return;
		}
		if (size > 0 && minorperson.size() > 0) {
			// The last collected minor is used as the nearest beacon and looked up in the beacon
			// table as a bound parameter.
			minor = minorperson.get(minorperson.size() - 1);
			Log.i("NavigationActivity:最近的蓝牙设备", minor);
			// 按最近的信标查询对应的展位
			String sql = "select * from beacon where minor = ?";
			Cursor cursor = MyDatabase.getInstance(getApplicationContext())
					.rawQuery(sql, new String[] { minor });
			if (minorperson.size() > 0) {
				minorperson.clear();
			}
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			} else {
				while (cursor.moveToNext()) {
					placeid2 = cursor.getInt(cursor
							.getColumnIndexOrThrow("placeid"));
					// Each place id mapped to the minor is searched in idArray. A match on a page
					// other than num opens NavigationActivity2 at that index, at most once per
					// "istwo" arming, and this screen finishes either way.
					for (int i = 0; i < idArray.size(); i++) {
						if (placeid2 == idArray.get(i)) {
							intent = new Intent(getApplicationContext(),
									NavigationActivity2.class);
							intent.putExtra("id", i);
							if (num != i) {
								if (sp.getBoolean("istwo", true)) {
									sp.edit().putBoolean("istwo", false).commit();
									handler2.removeCallbacks(this);
									System.out.println("对应的位置" + i);
									startActivity(intent);
								}
								overridePendingTransition();
								finish();
							}
						}
					}
				}
				cursor.close();
			}
		}
	}

	public void stopScan() {
		// The adapter scan is stopped only when mBTAdapter is set; the progress indicator is
		// always hidden and the menu refreshed.
		if (mBTAdapter != null) {
			mBTAdapter.stopLeScan(mLeScanCallback);
		}
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	/**
	 * 扫描蓝牙设备的回调接口
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// Each result is wrapped with its signal strength and time and stored. The list
			// adapter is then swapped to the new cursor on the UI thread.
			final BluetoothLeDevice deviceLe = new BluetoothLeDevice(device,
					rssi, scanRecord, System.currentTimeMillis());
			mDeviceStore.addDevice(deviceLe);
			final EasyObjectCursor<BluetoothLeDevice> deviceCursor;
			deviceCursor = mDeviceStore.getDeviceCursor();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mLeDeviceListAdapter.swapCursor(deviceCursor);

				}
			});
		}
	};

	private int placeid2; // 信标对应的展位id
	private int num;

	class InitViewThread implements Runnable {
		@Override
		public void run() {
			// Only posts message 1; mHandler builds the screen when the UI thread handles it.
			Message meg = new Message();
			meg.what = 1;
			mHandler.sendMessage(meg);
		}
	}

	/**
	 * Handler处理多线程
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 builds the pages and controls, starts the polling timer, then shows the
			// auto or manual controls.
			if (msg.what == 1) {
				initRoom();

				tread = new DownloadInfoThread();
				tread.run();
				show(signAuto);
			} else if (msg.what == 2) {
				if (!signAuto) {
					for (int i = 0; i < 4; i++) {
						if (i < 3) {
							int param = (count - 1) + i;
							if (param < idArray.size()) {
								setListView(param % 3, param);
							}
						}
						if (i == 3) {
							mViewPager.setCurrentItem(count);
						}
					}
				} else {
					// The error text is hidden unless it is the stored info text, and the page is
					// reloaded through finish.
					if (txt_err.isShown()
							&& !txt_err.getText().toString().equals(info)) {
						txt_err.setVisibility(View.INVISIBLE);
					}
					finish(count, count);
				}
			} else if (msg.what == 3) {
			} else if (msg.what == 4) {
				txt_err.setVisibility(View.VISIBLE);
				// Message 4 means checkUser returned null. The grey text is shown when ssid equals
				// ssidString, and the red text otherwise.
				if (ssid != null && ssid.equals(ssidString)) {
					txt_err.setTextColor(getResources().getColor(
							R.color.lightgrey));
					errInfo = getResources().getString(R.string.auto_wifi_2);
					errInfo2 = getResources().getString(R.string.auto_wifi_5);
					txt_err.setText(errInfo);
				} else {
					txt_err.setTextColor(getResources()
							.getColor(R.color.red));
					errInfo = getResources().getString(R.string.auto_wifi_4);
					txt_err.setText(getResources().getString(
							R.string.auto_wifi_3)
							+ errInfo);
				}
			} else if (msg.what == 5) {
				// Message 5 means polling moved count forward. Playback pauses, then the screen
				// either leaves for DoorActivity or reloads audio and rooms for the new count.
				if (player != null && player.isPlaying()) {
					player.pause();
				}
				// 统一处理运动完成后的action
				if (placeid == 243) {
					// 已经是最后一个了
					intent.putExtra("sign", "left");
					intent.setClass(cxt, DoorActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					close();
					finish();
				} else {
					// 其他板块
					getAudio();
					initAutoUIOn();
					if (player != null && player.isPlaying()) {
						bg = cxt.getResources().getDrawable(
								R.drawable.music_pause);
						btnMusic.setBackgroundDrawable(bg);
						isPlaying = true;
					} else {
						if (!musicNull) {
							bg = cxt.getResources().getDrawable(
									R.drawable.music_play);
						} else {
							bg = cxt.getResources().getDrawable(
									R.drawable.music_null);
						}
						btnMusic.setBackgroundDrawable(bg);
						isPlaying = false;
					}
				}
			}
		}
	};

	class DownloadInfoThread implements Runnable {
		private int id = -1, sum = 0;

		public void run() {
			// Schedules the poll on the Timer's own thread, starting at once and repeating every
			// 2000 ms. Work on the UI goes through mHandler messages.
			timer = new Timer();
			pollTask = new TimerTask() {
				@Override
				public void run() {
					if (signTime) {
						Message meg = new Message();
						meg.what = 3;
						mHandler.sendMessage(meg);
						if (signAuto) {
							// A null result sends message 4. A non-empty first field becomes
							// placeid and clears the error texts; id then records it for the next
							// poll.
							getMap = gm.checkUser();
							if (getMap != null) {
								if (!getMap[0].equals("")) {
									placeid = Integer.valueOf(getMap[0]);
									info = "";
									errInfo = "";
									errInfo2 = "";
									getCount();
									id = placeid;
								}

							} else {
								meg = new Message();
								meg.what = 4;
								mHandler.sendMessage(meg);
							}
						}
					}
				}
			};
			timer.schedule(pollTask, 0, 2000);
		}

		private void getCount() {
			// Acts only when the same place id arrives on two polls in a row. For example, polls A
			// then A act on the second one, while A then B waits for another B.
			if (id == placeid) {
				sum++;
				if (sum == 1) {
					sum = 0;
					int n = idArray.size();
					for (int i = 0; i < n; i++) {
						if (placeid == idArray.get(i)) {
							int countId = i;
							if (countId != countOld) {
								// Only forward moves set count and send message 5; a smaller index
								// only updates countOld.
								if (countId > countOld) {
									count = countId;
									Message meg = new Message();
									meg.what = 5;
									mHandler.sendMessage(meg);
								}
							}
							countOld = countId;
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * 手动调整ViewPage切换时间
	 */
	public class FixedSpeedScroller extends Scroller {

		/**
		 * Page changes always take 500 ms, whatever duration ViewPager asks for.
		 */
		private int mDuration = 500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	/**
	 * ViewPage每页的适配器
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Auto mode shows a single page, slot 0 holding the current stop; manual mode shows
			// one page per stop.
			return signAuto ? 1 : idArray.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View collection, int position, Object arg2) {

		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			Log.i(TAG, "mlistViews size:" + mListViews.size());
			Log.i(TAG, "idArray size:" + idArray.size());

			if (mListViews.size() == 0) {
				return null;
			}
			// destroyItem removes nothing, so a reused slot view can still be attached. addView
			// then throws, the exception is printed and the view stays where it is.
			try {
				((ViewPager) collection).addView(
						mListViews.get(position % mListViews.size()), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListViews.get(position % mListViews.size());
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			// Returning null saves no pager state.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}
}
