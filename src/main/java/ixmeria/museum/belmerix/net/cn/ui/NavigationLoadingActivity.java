/*
 * Runs an automatic tour guide screen that scans for Bluetooth LE beacons and opens the tour stop
 * nearest to the visitor. onCreate loads the tour stops from the database into parallel lists,
 * lays out and animates a search graphic, then starts a scan. The activity is itself the Runnable
 * posted to a Handler: every 2 seconds run stops the scan, passes the minors gathered by the list
 * adapter to getPersonAddress, restarts the scan and reposts itself. getPersonAddress maps the
 * last minor to a place through the beacon table and, on a match, starts the next screen and
 * finishes. onPause and onResume remove and repost the cycle.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.ButterKnife;

import cn.net.belmerix.expo.db.MyDatabase;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.GetMap;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.btlescan.adapters.LeDeviceListAdapter;
import uk.co.alt236.btlescan.containers.BluetoothLeDeviceStore;
import uk.co.alt236.btlescan.util.BluetoothLeScanner;
import uk.co.alt236.btlescan.util.BluetoothUtils;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

/**
 * 自动导览，频繁扫描蓝牙，附近区域开景点
 */
@SuppressLint("NewApi")
public class NavigationLoadingActivity extends UIActivity implements
		AnimationListener, Runnable {

	/**
	 * Default shared preferences; the "oneOK" and "isone" flags kept here decide which screen a
	 * beacon match opens and whether it opens at most once.
	 */
	private SharedPreferences sp;
	private ImageView ivIcon;
	private TextView tvTitle;
	private LinearLayout ll, llTitle, animLayout;
	private ImageView iv, 
			frameDown, frameShadow, ivFind;
	private boolean t1;

	private float xFrom, xTo, yFrom, yTo;// 位移动画坐标
	/**
	 * While sumAmin is 1 each animation end starts the next move; setting it to 2 on a match stops
	 * the chain after the current move.
	 */
	private int countAmin, sumAmin;// 移动次数、动画模式
	private TranslateAnimation animTranslate;
	private Button btnRefresh, btnReturn;
	private TextView btn_cancel;
	private float width;
	private AnimationSet animSet;
	private AlphaAnimation animAlpha;
	private ScaleAnimation animScale;

	private String minor;
	private GetMap mapLoader;
	private String[] getMap;
	private LinearLayout.LayoutParams linearLayoutParams;
	/**
	 * Height of the animation area, scaled from the anim_b bitmap's aspect ratio to the screen
	 * width.
	 */
	private int autoSH;
	private float getW, getH;// 获取图片的宽高
	private ListView deviceListView;
	/**
	 * Copy of the adapter's minors for one cycle; the last entry is taken as the visitor's
	 * position.
	 */
	private List<String> minorperson;
	public LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothLeScanner mScanner;
	private Handler handler;
	public BluetoothLeDeviceStore mDeviceStore;
	private BluetoothUtils mBluetoothUtils;
	private int placeid2;
	private BluetoothAdapter mBTAdapter;
	private float height;
	private int count = 0;
	private boolean sign = false;
	private String imageid, mapid, title, pos;
	private String[] strs = new String[3];
	private String x, y;
	private String[] indexs = { "map_imageid", "ch1", "ch2" };
	private CustomProgressDialog prgBar;
	private int n = 0;
	private int placeid = 0;
	/**
	 * Index into idArray of the matched stop when a "pos" extra was given; -1 until then.
	 */
	private int id = -1;
	private String ssidString, ssid = "";
	private TextView info;
	private String mapPath, oldPath;

	/**
	 * The lists below are parallel and filled in row order by initData, so index i in each refers
	 * to the same tour stop, and that index is sent as the "id" extra.
	 */
	private ArrayList<Integer> idArray = new ArrayList<Integer>();
	private ArrayList<String> imageArray = new ArrayList<String>();
	private ArrayList<String> titleArray = new ArrayList<String>();
	private ArrayList<String> descriptionArray = new ArrayList<String>();
	private ArrayList<String> typeArray = new ArrayList<String>();// 景点类型
	private ArrayList<Integer> collectArray = new ArrayList<Integer>();
	private ArrayList<String> providerArray = new ArrayList<>();
	private ArrayList<String> newFileArray = new ArrayList<>();
	private ArrayList<String> fileArray = new ArrayList<>();
	private ArrayList<String> mMappath = new ArrayList<String>();
	private WifiManager wifi;
	private VideoView vv;

	private WifiInfo wifiInfo;
	private WifiConfiguration wc;
	/**
	 * Counts initBle calls; it is only printed.
	 */
	private int num;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_loading);

        // 主线程中访问网络，引发 NetworkOnMainThreadException 解决办法：
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "oneOK" true lets getPersonAddress open MyAddressAcvity once; removing "isone" makes its
		// default true, so the first match without "pos" starts NavigationActivity_ble.
		sp.edit().putBoolean("oneOK", true).commit();
		sp.edit().remove("isone").commit();
		t1 = sp.getBoolean("t1", true);
		// Order matters: initUI uses views found by init (frameShadow) and createWidget
		// (animLayout, iv, ivFind), and setAlpha needs iv.
		initData();
		init();
		createWidget();
		initUI();
		// Fades iv from 1 to 0.7 over 700 ms, playing twice; its end calls onAnimationEnd, which
		// starts the translate chain.
		setAlpha(1f, 0.7f, 700, 1, 0);

		initBle();
	}


	/**
	 * 初始化蓝牙扫描，并启动定时处理扫描结果
	 */
	private void initBle() {
		System.out.println("调用的次数" + num);
		num++;
		ButterKnife.inject(this);
		mDeviceStore = new BluetoothLeDeviceStore();// 存储Ble对象的容器
		mBluetoothUtils = new BluetoothUtils(this);
		// Scan results are delivered to mLeScanCallback.
		mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);

		deviceListView = (ListView) findViewById(R.id.beacon_left_list);
		// startScan attaches the adapter to deviceListView, so the list view must be found first.
		startScan();// 启动扫描
		
		handler = new Handler();
		// The first run happens right away and then reschedules itself every 2 seconds.
		handler.post(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scan cycle stops too, else its next run would scan again; onResume restarts it.
		handler.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
		stopScan();// 停止扫描
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		// Starts the scan cycle again after onPause; on a first start this replaces the run initBle
		// posted, so the cycle never runs twice.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callbacks stops run from rescheduling after the activity is gone.
		mScanner.scanLeDevice(-1, false);
		stopScan();// 停止扫描
		handler.removeCallbacks(this);
	}

	private void init() {
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setPadding(0, setSize.getH(140), 0, 0);

		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		llTitle.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		llTitle.setGravity(Gravity.CENTER_VERTICAL);
		tvTitle = setTxt(R.id.tvTitle, R.color.white, R.string.navigation_loading, -1,
				38, -1, -2, Conf.LINEAR_LAYOUT, true);
		this.setPadding(tvTitle, 20, 0, 0, 0);

		setImg(R.id.frameUp, R.drawable.frame_up, -1, 50, Conf.LINEAR_LAYOUT, 0, 115,
				0, 0);

		frameShadow = (ImageView) findViewById(R.id.frameShadow);
		frameShadow.setScaleType(ScaleType.FIT_XY);
		frameShadow.setImageBitmap(bmCache.getBitmap(R.drawable.shadow_down,
				cxt));

		oldPath = "";
	}

	private void initData() {
		// A null "pos" selects the first branch in getPersonAddress; a non-null one selects the
		// map and position branch.
		intent = getIntent();
		pos = intent.getStringExtra("pos");
		System.out.println("server" + pre.getString("server", ""));
		// Server and token come from preferences and default to empty strings.
		mapLoader = new GetMap(cxt, pre.getString("server", ""),
				pre.getString("token", ""));// 下载地图图片类

		countAmin = 0;
		sumAmin = 1;

		// Joins tour stops to places, titles (required) and descriptions (optional) and place
		// types; IFNULL turns missing text into ''. Stops with no sequence sort last, then by
		// sequence and tourstopid.
		Cursor cursor = db
				.rawQuery(
						"select provider, collect, place.placeid, placetype, IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2 from tourstop join place on place.placeid = tourstop.placeid join translation as t1 on t1.original = place.title left join translation as t2 on t2.original = place.description join placetype on placetype.placetypeid = place.placetypeid ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid",
						null);
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			// The first and last rows are skipped: 5 rows fill the lists from rows 1 to 3, and 2
			// or fewer rows leave them empty.
			if (i == 0 || i == count - 1)
				continue;
			cursor.moveToPosition(i);
			// Both the ch and eng column names are passed; getSqlName returns the single string
			// stored for the stop.
			titleArray.add(GetSqlStr.getSqlName(cursor, "ch1", "eng1"));
			descriptionArray.add(GetSqlStr.getSqlName(cursor, "ch2", "eng2"));
			imageArray.add(cursor.getString(cursor.getColumnIndex("path")));
			typeArray.add(cursor.getString(cursor.getColumnIndex("placetype")));
			idArray.add(cursor.getInt(cursor.getColumnIndex("placeid")));
			collectArray.add(cursor.getInt(cursor.getColumnIndex("collect")));
			providerArray.add(cursor.getString(cursor.getColumnIndex("provider")));
			mMappath.add(cursor.getString(cursor.getColumnIndex("path")));
		}
		cursor.close();
	}

	private void createWidget() {
		animLayout = (LinearLayout) findViewById(R.id.llAnim);
		iv = (ImageView) findViewById(R.id.ivAnim);
		ivFind = (ImageView) findViewById(R.id.ivFindAnim);
	}

	private void initUI() {
		bmCache.getBitmap(R.drawable.anim_b, cxt);
		getW = bmCache.getWidth();
		getH = bmCache.getHeight();
		// Float division keeps the ratio: a 720×360 bitmap on a 1080-wide screen gives
		// 360/720×1080 = 540.
		autoSH = (int) (getH / getW * sw);

		linearLayoutParams = new LinearLayout.LayoutParams(sw, autoSH);
		linearLayoutParams.topMargin = setSize.getH(135);
		animLayout.setLayoutParams(linearLayoutParams);
		animLayout.setBackgroundResource(R.drawable.anim_bg);

		iv.setImageBitmap(bmCache.getBitmap(R.drawable.anim_b, cxt));
		iv.setLayoutParams(setParams.setLLLP(sw, autoSH));
		ivFind.setImageBitmap(bmCache.getBitmap(R.drawable.anim_find, cxt));
		linearLayoutParams = setParams.setLLLPs(350, 346);
		// ivFind sits 200 scaled units above the bottom of the animation area and stays hidden
		// until setTranslate shows it.
		linearLayoutParams.topMargin = autoSH-setSize.getH(200);
		linearLayoutParams.leftMargin = setSize.getW(150);
		ivFind.setLayoutParams(linearLayoutParams);
		ivFind.setVisibility(View.GONE);

		frameDown = (ImageView) findViewById(R.id.frameDown);
		linearLayoutParams = new LinearLayout.LayoutParams(sw,
				setSize.getH(20));
		// Puts frameDown right below the animation area, which starts 135 scaled units down.
		linearLayoutParams.topMargin = setSize.getH(135) + autoSH;
		frameDown.setLayoutParams(linearLayoutParams);
		frameDown.setScaleType(ScaleType.FIT_XY);
		frameDown.setImageBitmap(bmCache.getBitmap(R.drawable.frame_down, cxt));

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setBackgroundResource(R.drawable.btn_selector);
		btn_cancel.setText(R.string.cancel_auto);
		linearLayoutParams = setParams.setLLLPs(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The cancel button sits 90 scaled units below the bottom of the animation area.
		linearLayoutParams.topMargin = setSize.getH(225) + autoSH;
		btn_cancel.setLayoutParams(linearLayoutParams);
		btn_cancel.setTextSize(DisplayUtil.px2sp(cxt, 25));
		btn_cancel.setTextColor(getResources().getColor(R.color.white));
		btn_cancel.setPadding(setSize.getW(15), setSize.getW(20),
				setSize.getW(15), setSize.getW(20));
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns off the "auto" preference and reuses the incoming intent, with its extras,
				// to open NavigationActivity_ble.
				pre.edit().putBoolean("auto", false).commit();
				intent.setClass(cxt, NavigationActivity_ble.class);
				startActivity(intent);
				overridePendingTransition();
				finish();
			}
		});

		linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				setSize.getH(30));
		// Makes the shadow's bottom edge line up with the bottom of the animation area.
		linearLayoutParams.topMargin = autoSH+ setSize.getH(135)-linearLayoutParams.height;
		frameShadow.setLayoutParams(linearLayoutParams);

	}

	/**
	 * which chooses the target: 0 animates iv only, 1 animates ivFind and iv and keeps the end
	 * state, and 2 swaps iv to anim_a at full opacity first. Registering this activity as listener
	 * makes every alpha end drive onAnimationEnd.
	 */
	private void setAlpha(float from, float to, int dur, int count, int which) {
		animAlpha = new AlphaAnimation(from, to);
		animAlpha.setDuration(dur);
		animAlpha.setRepeatCount(count);

		animAlpha.setAnimationListener(this);
		switch (which) {
		case 0:
			iv.setAnimation(animAlpha);
			break;
		case 1:
			animAlpha.setFillAfter(true);
			ivFind.setAnimation(animAlpha);
			iv.setAnimation(animAlpha);
			break;
		case 2:
			animAlpha.setFillAfter(true);
			iv.setImageAlpha(255);
			iv.setImageBitmap(bmCache.getBitmap(R.drawable.anim_a, cxt));
			iv.setAnimation(animAlpha);
			break;
		case 3:
			animAlpha.setRepeatCount(Animation.INFINITE);// 重播次数
			animAlpha.setRepeatMode(Animation.REVERSE);
			animSet = new AnimationSet(true);
			animSet.addAnimation(animScale);
			animSet.addAnimation(animAlpha);
			ivFind.setAnimation(animSet);
			break;
		default:
			break;
		}
	}

	/**
	 * countAmin 1 to 3 gives three moves in scaled units, (0,0) to (-60,40) to (60,30) to (0,0),
	 * which close a loop; any other value reuses the previous coordinates.
	 */
	private void setTranslate() {
		switch (countAmin) {
		case 1:
			xFrom = 0;
			xTo = -setSize.getW(60);
			yFrom = 0;
			yTo = setSize.getH(40);
			break;
		case 2:
			xFrom = -setSize.getW(60);
			xTo = setSize.getW(60);
			yFrom = setSize.getH(40);
			yTo = setSize.getH(30);
			break;
		case 3:
			xFrom = setSize.getW(60);
			xTo = 0;
			yFrom = setSize.getH(30);
			yTo = 0;
			break;
		default:
			break;
		}

		ivFind.setVisibility(View.VISIBLE);
		animTranslate = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
		animTranslate.setDuration(1000);
		animTranslate.setAnimationListener(this);
		iv.setAnimation(animTranslate);
		// Dims iv while it moves.
		iv.setImageAlpha(190);

	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		System.out.println("sumAmin的值" + sumAmin);
		switch (sumAmin) {
		case 1:
			countAmin++;
			setTranslate();
			if (countAmin == 3)
				countAmin = 0;
			break;
		default:
			break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * 根据最近信标的minor查找对应景点并跳转
	 */
	private void getPersonAddress(List<String> minorResult) {
		// addAll throws on a null list; the catch then returns and the cycle handles nothing.
		minorperson = new ArrayList<String>();
		try {
			minorperson.addAll(minorResult);
		} catch (Exception e) {
			return;
		}
		// An empty list shows the "not in coverage area" toast on every 2-second cycle.
		if (minorperson.size() <= 0) {
			Toast.makeText(getApplicationContext(), "您还没有进入覆盖区域", 3)
					.show();
		} else {
			minor = minorperson.get(minorperson.size() - 1);// 找到最近一次位置，代表人此时所在位置
			Log.i(TAG + ":最近的蓝牙设备", minor);
			// The minor is concatenated into the SQL without quotes.
			String sqlMinor = "select * from beacon where minor = " + minor;
			SQLiteDatabase db = MyDatabase
					.getInstance(getApplicationContext());
			Cursor cursor = db.rawQuery(sqlMinor, null);
			if (cursor.getCount() == 0) {
			} else {
				while (cursor.moveToNext()) {
					placeid2 = cursor.getInt(cursor
							.getColumnIndexOrThrow("placeid"));
					// Linear search for the beacon's place among the loaded tour stops; i also
					// indexes titleArray.
					for (int i = 0; i < idArray.size(); i++) {
						if (placeid2 == idArray.get(i)) {
							intent = new Intent(getApplicationContext(),
									NavigationActivity_ble.class);
							intent.putExtra("id", i);
							System.out.println("对应的位置" + i);
							// Without "pos" only the first match starts NavigationActivity_ble,
							// because "isone" is then set to false.
							if (sp.getBoolean("isone", true)
									&& pos == null) {
								sp.edit().putBoolean("isone", false).commit();
								handler.removeCallbacks(this);
								startActivity(intent);
							} else if (pos != null) {

								// With "pos", the place row gives mapid, x and y, and the map row
								// gives map_imageid; the extras go to MyAddressAcvity.
								id = i;
								sumAmin = 2;

								placeid = placeid2;
								// 查询place
								String sqlPlace = "select * from place where placeid="
										+ placeid2;
								c = db.rawQuery(sqlPlace, null);
								if (c.getCount() > 0) {
									c.moveToFirst();
									mapid = c.getString(c
											.getColumnIndex("mapid"));
									x = c.getString(c
											.getColumnIndex("x"));
									y = c.getString(c
											.getColumnIndex("y"));
								}
								c.close();

								// 查询map表，获得imageid
								String sqlMap = "select * from map where mapid="
										+ mapid;
								c = db.rawQuery(sqlMap, null);
								if (c.getCount() > 0) {
									c.moveToFirst();
									imageid = c.getString(c
											.getColumnIndex("map_imageid"));
								}
								c.close();
								intent.putExtra("title", titleArray.get(i));
								intent.putExtra("mapid", mapid);
								intent.putExtra("placeid", placeid2);

								// "oneOK" is set in onCreate and cleared here, so MyAddressAcvity
								// opens at most once per creation.
								if(sp.getBoolean("oneOK", false))
								{
									intent.setClass(cxt, MyAddressAcvity.class);
									cxt.startActivity(intent);
									sp.edit().putBoolean("oneOK", false).commit();
								}
							}
							// Each match, whatever the branch, stops the cycle and finishes this
							// screen.
							handler.removeCallbacks(this);
							overridePendingTransition();
							finish();
						}

					}
				}
			}
			cursor.close();
		}
	}

	public void startScan()
	{
		// Bluetooth state is read before the store is cleared; scanning starts only when both
		// checks pass, so with Bluetooth off the cycle keeps running without scanning.
		boolean mIsBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean mIsBluetoothLePresent = mBluetoothUtils.isBluetoothLeSupported();
		// A new adapter is built over the emptied store on each start, so the minors run reads
		// come only from the last scan window.
		mDeviceStore.clear();// 移除上次数据
		mLeDeviceListAdapter = new LeDeviceListAdapter(this, mDeviceStore.getDeviceCursor());
		deviceListView.setAdapter(mLeDeviceListAdapter);// 列表展示

		mBluetoothUtils.askUserToEnableBluetoothIfNeeded();// 蓝牙未开启时请求用户开启
		if (mIsBluetoothOn && mIsBluetoothLePresent) {
			mScanner.scanLeDevice(-1, true);// 持续扫描
			invalidateOptionsMenu();
		}
	}
	/**
	 * 停止扫描，处理扫描结果后重新扫描，每2秒执行一次
	 */
	@Override
	public void run() {

		// Order per cycle: stop scanning, handle what the finished window found, start a new
		// window, then schedule the next run.
		mScanner.scanLeDevice(-1, false);

		stopScan();

		getPersonAddress(mLeDeviceListAdapter.minorperson);

		startScan();

		// 2000 ms is the length of each scan window; onPause removes it and onResume posts it
		// again.
		handler.postDelayed(this, 2000);
	}
	public void stopScan()
	{
		if (mBTAdapter != null)
			mBTAdapter.stopLeScan(mLeScanCallback);
		// Hides the title bar progress indicator.
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	// 蓝牙监听：每发现一个设备回调一次
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			
			Log.e("debug","device name:"+device.getName()+"  device uuid"+device.getUuids()+"   devcie addr:"+device.getAddress()+"   rssi:"+rssi +"   scanrecord:"+ (scanRecord.length>0?scanRecord[0]+" aa":scanRecord.length));
			
			// Each result is wrapped with the current time and added to the store.
			final BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
			mDeviceStore.addDevice(deviceLe);// 添加到列表
			final EasyObjectCursor<BluetoothLeDevice> c = mDeviceStore.getDeviceCursor();
			// The swap is posted to the UI thread because the adapter backs the ListView, and the
			// scan callback may arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLeDeviceListAdapter.swapCursor(c);// 刷新显示列表
				}
			});
			
		}
	};



}
