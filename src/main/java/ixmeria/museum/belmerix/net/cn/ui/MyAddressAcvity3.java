/*
 * Shows a map image and a place image for the place named in the launching intent, then repeatedly
 * scans for Bluetooth LE beacons to follow the visitor's location. An 8-second timer starts the
 * first scan and posts this activity as a Runnable. Each run toggles the place image, stops the
 * scan, passes the adapter's minorperson list to getPersonAddress, restarts the scan and
 * reschedules itself 2 seconds later. getPersonAddress resolves the last beacon minor to a place
 * and, when that place's title differs, opens MyAddressAcvity and finishes. The static
 * MyConst.isGoActivity2 flag gates these lookups: onCreate sets it and navigating away clears it.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.net.belmerix.expo.constant.MyConst;
import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.db.DBSearch;
import cn.net.belmerix.expo.db.MapBean;
import cn.net.belmerix.expo.db.MyDatabase;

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
 * 当前地址界面
 * 
 */
public class MyAddressAcvity3 extends BaseActivity implements Runnable {
	private ListView deviceListView;
	private TextView title_text;
	/**
	 * title comes from the intent, and title3 from the latest beacon lookup; title3 keeps its
	 * value between lookups.
	 */
	private String title, title3;
	private Intent intent;
	private BluetoothAdapter mBTAdapter;
	public LeDeviceListAdapter mLeDeviceListAdapter;
	private boolean t1;
	/**
	 * placeid comes from the intent and defaults to 0; placeid3 is filled by the beacon lookup.
	 */
	private int placeid, placeid3;
	private String mapid, mapid3;
	private String imageid2;// 地点图片id
	private DBSearch dbSearch;
	private List<MapBean> list;
	/**
	 * Counts calls to initBle; the log prints the value before the increment.
	 */
	private int num;
	private Handler handler;
	private SharedPreferences sp;
	private ImageView im1, im2;
	private BluetoothLeScanner mScanner;
	public BluetoothLeDeviceStore mDeviceStore;
	private List<String> minorperson;
	private String minor;
	/**
	 * Flipped on each run, so im2 is hidden and shown in alternating 2-second phases.
	 */
	private Boolean im2Toggle=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaddress);
		handler = new Handler();
		// Must be true for run to perform beacon lookups.
		MyConst.isGoActivity2 = true;
		// initview reads mapid and placeid from the intent, so it must run before setmap uses
		// them; initBle comes last because it starts the scan timer.
		initview();
		setmap();
		initBle();
	}

	/**
	 * 初始化空间
	 */
	private void initview() {
		findViewById(R.id.btn_Commit_title).setVisibility(View.GONE);
		title_text = (TextView) findViewById(R.id.title_text);
		im1 = (ImageView) findViewById(R.id.im1);
		im2 = (ImageView) findViewById(R.id.im2);
		intent = getIntent();
		title = intent.getStringExtra("title");
		placeid = intent.getIntExtra("placeid", 0);
		mapid = intent.getStringExtra("mapid");
		title_text.setText(title);
	}

	/**
	 * 伸缩图片并显示
	 */
	private void setmap() {
		dbSearch = new DBSearch(this);
		list = new ArrayList<MapBean>();
		String sql = "select * from map where mapid = " + mapid;
		list = dbSearch.getMapBeans(sql);
		System.out.println("List:" + list);
		if (list.size() > 0) {
			loadImageSrc(im1, list.get(0).getMap_imageid() + "");
			// Scales the 1363x1149 source to screen width, e.g. width 1080 gives height
			// 1149*1080/1363 = 910.43, truncated to 910.
			resetImageSize(im1, Variable.ScreenWidth, 1363, 1149);
		}
		String sql2 = "select * from place where placeid = " + placeid;
		Cursor cursor = MyDatabase.getInstance(this).rawQuery(sql2, null);
		// When several rows match, imageid2 ends with the last row's value.
		while (cursor.moveToNext()) {
			imageid2 = cursor.getString(cursor.getColumnIndexOrThrow("imageid2"));
			System.out.println(imageid2);
		}
		cursor.close();
		System.out.println(sql2);
		System.out.println("List2:" + list);
		// This tests the map rows, not the place query. imageid2 holds the last matching place
		// row, or null when none matched.
		if (list.size() > 0) {
			loadImageSrc(im2, imageid2);
			resetImageSize(im2, Variable.ScreenWidth, 1363, 1149);
		}

	}

	// 伸缩图片
	public void resetImageSize(ImageView image, int width, int originalWidth, int originalHeight) {
		// The float cast makes the multiply happen before any integer truncation; only the final
		// result is truncated.
		int height = (int) ((float) originalHeight * width / originalWidth);
		Log.i(this.getClass().getSimpleName(), "width:" + width + " height:" + height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		image.setLayoutParams(params);
	}

	class MyThread implements Runnable {

		@Override
		public void run() {

		}
	}

	MyThread myThread = new MyThread();



	private void initBle() {
		System.out.println("调用的次数" + num);
		num++;
		ButterKnife.inject(this);
		mDeviceStore = new BluetoothLeDeviceStore();
		mBluetoothUtils = new BluetoothUtils(this);
		mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
		// mLeDeviceListAdapter is not created here; startScan creates it before the first scan
		// begins.
		deviceListView = (ListView) findViewById(R.id.beacon_left_list);
		scanStartTimer.start();
	}

	private BluetoothUtils mBluetoothUtils;

	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Each result is stamped with the current time and stored. The cursor snapshot is
			// swapped into the adapter on the UI thread because the list view belongs to it.
			final BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
			mDeviceStore.addDevice(deviceLe);
			final EasyObjectCursor<BluetoothLeDevice> c = mDeviceStore.getDeviceCursor();
			runOnUiThread(new Runnable() {
				public void run() {
					mLeDeviceListAdapter.swapCursor(c);

				}
			});

		}
	};

	/**
	 * Interval and duration are equal, so this acts as a single 8-second delay before scanning
	 * starts.
	 */
	private CountDownTimer scanStartTimer = new CountDownTimer(8 * 1000, 8 * 1000) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			startScan();
			// Runs run() on the main thread; run then reschedules itself every 2 seconds.
			handler.post(MyAddressAcvity3.this);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		mScanner.scanLeDevice(-1, false);
		stopScan();
	}

	@Override
	public void onResume() {
		super.onResume();
		mBluetoothUtils.isBluetoothOn();
		mBluetoothUtils.isBluetoothLeSupported();
		invalidateOptionsMenu();
	}

	// 此方法是使之停止
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer and removing the posted run stops the scan cycle from restarting
		// after destruction.
		scanStartTimer.cancel();
		handler.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
		stopScan();
	}

	public void startScan() {
		boolean mIsBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean mIsBluetoothLePresent = mBluetoothUtils.isBluetoothLeSupported();
		// The store is emptied and a new adapter is built on every restart, so the list holds only
		// devices seen since the latest cycle began.
		mDeviceStore.clear();
		mLeDeviceListAdapter = new LeDeviceListAdapter(this, mDeviceStore.getDeviceCursor());
		deviceListView.setAdapter(mLeDeviceListAdapter);
		// Both flags were read before this prompt, so if the user enables Bluetooth now, scanning
		// starts on a later cycle.
		mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
		if (mIsBluetoothOn && mIsBluetoothLePresent) {
			mScanner.scanLeDevice(-1, true);
			invalidateOptionsMenu();
		}
	}

	public void stopScan() {
		if (mBTAdapter != null) {
			mBTAdapter.stopLeScan(mLeScanCallback);
		}
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	/**
	 * 坐标集合
	 * 
	 * @param coordinate
	 */
	private void getPersonAddress(final List<String> coordinate) {
		// A null coordinate makes addAll throw a NullPointerException, which is caught, so the
		// method returns without a lookup.
		minorperson = new ArrayList<String>();
		try {
			minorperson.addAll(coordinate);
		} catch (Exception e) {
			return;
		}
		if (minorperson.size() > 0) {
			if (minorperson.size() > 0) {
				// 取最后一个
				minor = minorperson.get(minorperson.size() - 1);
				Log.i(":最近的蓝牙设备", minor);
				// Joins beacon to place by placeid and place title to translation original,
				// binding minor as a parameter. When several rows match, the fields keep the last
				// row's values.
				String sql = "select * from beacon b,place p,translation t where b.placeid = p.placeid and p.title = t.original and minor = ?";
				Cursor cursor = MyDatabase.getInstance(this).rawQuery(sql, new String[] { minor });
				while (cursor.moveToNext()) {
					title3 = cursor.getString(cursor.getColumnIndex("chinese"));
					// An empty Chinese title falls back to the English one.
					if (title3.length() == 0) {
						title3 = cursor.getString(cursor.getColumnIndex("english"));
					}
					placeid3 = cursor.getInt(cursor.getColumnIndex("placeid"));
					mapid3 = cursor.getString(cursor.getColumnIndex("mapid"));
				}
				cursor.close();
				Intent intent3 = new Intent(this, MyAddressAcvity.class);
				System.out.println("title:" + title3);
				intent3.putExtra("title", title3);
				// Stays while no place matched yet or the current title ends with the detected place's
				// title. Otherwise it opens MyAddressAcvity for the new place and closes this screen.
				if (title3 == null || title.endsWith(title3)) {
					System.out.println("不跳转");
				} else {
					intent3.putExtra("placeid", placeid3);
					intent3.putExtra("mapid", mapid3);
					System.out.println("跳转3");
					startActivity(intent3);
					// Cleared so any later run on this screen skips the lookup.
					MyConst.isGoActivity2 = false;
					finish();
				}
			}
		}

	}

	@Override
	public void run() {
		if (im2Toggle){
			im2.setVisibility(View.GONE);
			im2Toggle = false;
		}else{
			im2.setVisibility(View.VISIBLE);
			im2Toggle = true;
		}
		// The scan is stopped and the list is read before startScan replaces the adapter. Reading
		// it afterwards would see only an empty, fresh adapter.
		mScanner.scanLeDevice(-1, false);
		stopScan();
		System.out.println("传进去的list:" + mLeDeviceListAdapter.minorperson);
		if (MyConst.isGoActivity2) {
			getPersonAddress(mLeDeviceListAdapter.minorperson);
		}
		startScan();
		// Reschedules the cycle every 2 seconds until onDestroy removes the callback.
		handler.postDelayed(this, 2 * 1000);
	}
}
