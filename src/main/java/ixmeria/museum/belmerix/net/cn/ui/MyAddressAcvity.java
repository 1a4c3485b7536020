/*
 * Shows a map and a blinking marker for the place named in the intent, and uses repeated Bluetooth
 * LE scans to detect when the visitor is at another place. onCreate builds the views and starts an
 * 8 s timer. When the timer finishes, it starts a scan and posts run(), which repeats itself
 * through handler. Scan results reach mDeviceStore through mLeScanCallback and are pushed to the
 * list adapter on the UI thread. If a beacon minor maps to a place whose title differs from the
 * current one, MyAddressAcvity3 opens for that place and this screen finishes. The static
 * MyConst.isGoActivity flag is set true on create and false just before the jump, so later polls
 * skip the lookup.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class MyAddressAcvity extends BaseActivity implements Runnable{

	private TextView title_text;
	private String title;
	private int placeid;
	private String mapid;
	private DBSearch dbSearch;
	private List<MapBean> list;
	private ImageView im1;
	private ImageView im2;
	private Intent intent;
	private String imageid2;
	private Boolean im2Toggle = true;
	private Handler handler;
	private ListView deviceListView;
	// 蓝牙设备
	private BluetoothAdapter mBTAdapter;
	// 设备存储Store
	public BluetoothLeDeviceStore mDeviceStore;
	// 蓝牙工具
	private BluetoothUtils mBluetoothUtils;
	// LE扫描辅助工具
	private BluetoothLeScanner mScanner;
	// 设备显示列表适配器
	public LeDeviceListAdapter mLeDeviceListAdapter;
	MyThread myThread = new MyThread();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaddress);
		MyConst.isGoActivity = true;
		initview();
		setmap();
		initBle();
		// Must exist before scanStartTimer finishes, since onFinish posts the scan loop to this handler.
		handler = new Handler();
	}
	private void initview(){

		findViewById(R.id.btn_Commit_title).setVisibility(View.GONE);
		title_text = (TextView) findViewById(R.id.title_text);
		im1 = (ImageView)findViewById(R.id.im1);
		im2 = (ImageView)findViewById(R.id.im2);
		intent = getIntent();
		title = intent.getStringExtra("title");
		placeid = intent.getIntExtra("placeid", 0);
		mapid = intent.getStringExtra("mapid");
		title_text.setText(title);
	}
	private void setmap(){

		dbSearch = new DBSearch(this);
		list = new ArrayList<MapBean>();
		// mapid is quoted with sqlEscapeString. A missing extra becomes the string "null" through
		// String.valueOf, so the query matches no real id and the map image is skipped.
		String sql = "select * from map where mapid = "+DatabaseUtils.sqlEscapeString(String.valueOf(mapid));
		list = dbSearch.getMapBeans(sql);
		System.out.println("List:"+list);
		if (list.size() > 0) {
			// Only the first map row is used. Its image is sized to Variable.ScreenWidth at a
			// 1363:1149 aspect ratio.
			loadImageSrc(im1, "" + list.get(0).getMap_imageid());

			resetImageSize(im1,
					Variable.ScreenWidth, 1363,
					1149);
		}
		// placeid is 0 when the extra is missing.
		String sql2 = "select * from place where placeid = "+placeid;

		Cursor cursor =  MyDatabase.getInstance(this).rawQuery(sql2, null);
		// If several rows match, imageid2 keeps the last one. It stays null if no row matches.
		while (cursor.moveToNext()) {
			imageid2 = cursor.getString(cursor.getColumnIndexOrThrow("imageid2"));
			System.out.println(imageid2);
		}
		cursor.close();
		System.out.println(sql2);
		System.out.println("List2:"+list);

		// This tests the map rows, not whether a place row was found, so imageid2 may still be
		// null here.
		if (list.size() > 0) {
			loadImageSrc(im2, imageid2);

			resetImageSize(im2,
					Variable.ScreenWidth, 1363,
					1149);
		}

	}
	public void resetImageSize(ImageView image, int width,int originalWidth, int originalHeight) {
		// The float product comes first so the division does not truncate early. For example,
		// width 1080 gives 1149*1080/1363 = 910.4, which is cut to 910.
		int h = (int) ((float) originalHeight * width / originalWidth);
		Log.i(this.getClass().getSimpleName(), "width:" + width + " height:"+ h);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, h);
		image.setLayoutParams(params);
	}

	private int num;
	/**
	 * Each result is added to the store, and a fresh cursor over the whole store is handed to the
	 * adapter. The swap runs through runOnUiThread because it touches the list view.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		final public void onLeScan(final BluetoothDevice device, final int rssi,
								   final byte[] scanRecord) {

			BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi,
					scanRecord, System.currentTimeMillis());
			mDeviceStore.addDevice(deviceLe);
			final EasyObjectCursor<BluetoothLeDevice> c = mDeviceStore
					.getDeviceCursor();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLeDeviceListAdapter.swapCursor(c);
				}
			});
		}
	};
	private boolean t1;




	class MyThread implements Runnable{
		@Override
		public void run() {

		}
	}

	/**
	 * Polling loop, every 1.5 s after scanStartTimer starts it: toggles the marker, stops the scan, checks
	 * the devices found, then starts a new scan.
	 */
	@Override
	public void run() {
		//不断扫描
		if (im2Toggle){
			im2.setVisibility(View.GONE);
			im2Toggle = false;
		}else {
			im2.setVisibility(View.VISIBLE);
			im2Toggle = true;
		}
		// minorperson must be read before startScan, because startScan clears the store and
		// replaces mLeDeviceListAdapter with a new, empty adapter.
		mScanner.scanLeDevice(-1, false);
		stopScan();
		System.out.println("传进去的list:"+mLeDeviceListAdapter.minorperson);
		//接受扫面的数据进行判断
		if (MyConst.isGoActivity){
			getPersonAddress(mLeDeviceListAdapter.minorperson);
		}
		startScan();
		handler.postDelayed(this, 1500);
	}
	/**
	 * The interval equals the total, so only onFinish matters: it fires once, 8 s after initBle
	 * starts the timer.
	 */
	private  CountDownTimer scanStartTimer = new CountDownTimer(8000,8000) {
		@Override
		public void onTick(long l) {
		}
		@Override
		public void onFinish() {
			startScan();
			// This posts run() once. run() then keeps itself going every 1.5 s.
			handler.post(MyAddressAcvity.this);
		}
	};
	private void initBle() {
		System.out.println("调用的次数"+num);
		num++;
		ButterKnife.inject(this);
		mDeviceStore = new BluetoothLeDeviceStore();
		mBluetoothUtils = new BluetoothUtils(this);
		mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
		deviceListView = (ListView) findViewById(R.id.beacon_left_list);
		scanStartTimer.start();
	}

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling loop, and the timer that would start it, so neither keeps restarting
		// scans after the screen is gone.
		scanStartTimer.cancel();
		handler.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
		stopScan();
	}

	public void startScan() {
		boolean mIsBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean mIsBluetoothLePresent = mBluetoothUtils
				.isBluetoothLeSupported();
		// Every start begins with an empty store and a new adapter bound to the list, so only
		// devices seen in the current cycle are listed.
		mDeviceStore.clear();
		mLeDeviceListAdapter = new LeDeviceListAdapter(this,
				mDeviceStore.getDeviceCursor());
		deviceListView.setAdapter(mLeDeviceListAdapter);
		// If LE is missing or Bluetooth is off, the user is asked to enable it, and the scan
		// starts only when both are available.
		if (!mIsBluetoothLePresent || !mIsBluetoothOn)
			mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
		if (mIsBluetoothOn && mIsBluetoothLePresent) {
			mScanner.scanLeDevice(-1, true);
			invalidateOptionsMenu();
		}
	}

	public void stopScan() {
		if (mBTAdapter != null)
			mBTAdapter.stopLeScan(mLeScanCallback);
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	private String minor ;
	private List<String> minorperson;
	private String title3;
	private String mapid3;
	private int placeid3;
	private SharedPreferences sp;
	/**
	 * A null list makes addAll throw, and the catch returns, so null and empty lists both leave
	 * the screen unchanged. Otherwise, the last entry's minor is looked up.
	 */
	private void getPersonAddress(List<String> list) {
		minorperson = new ArrayList<String>();
		int sizeperson;
		try{
			minorperson.addAll(list);
			sizeperson = minorperson.size();
		}catch (Exception e){
			return;
		}
		if (sizeperson > 0){
			if (minorperson.size() > 0) {
			minor = minorperson.get((minorperson.size()-1));
			Log.i(":最近的蓝牙设备", minor);
			// The minor is bound as a parameter. The query joins beacon to place by placeid, and
			// place to translation by title. The loop keeps the last matching row, and the title3,
			// placeid3 and mapid3 fields keep their earlier values when nothing matches.
			String sql3 = "select * from "
					+ "beacon b,place p,translation t "
					+ "where b.placeid = p.placeid "
					+ "and p.title = t.original "
					+ "and minor = ?";
			Cursor cursor =  MyDatabase.getInstance(this).rawQuery(sql3, new String[] { minor });
			while(cursor.moveToNext()){
				title3 = cursor.getString(cursor.getColumnIndex("chinese"));
				// fall back to the English title when there is no Chinese one
				if (title3.length() == 0) {
					title3 = cursor.getString(cursor.getColumnIndex("english"));
				}
				placeid3 = cursor.getInt(cursor.getColumnIndex("placeid"));
				mapid3 = cursor.getString(cursor.getColumnIndex("mapid"));
			}
			cursor.close();
			Intent intent3 = new Intent(this, MyAddressAcvity3.class);
			System.out.println("title:"+title3);
			intent3.putExtra("title", title3);
			// No jump while no place matched yet or the current title already ends with the detected
			// place's title; otherwise open MyAddressAcvity3 for that place and close this one.
			if (title3 == null || title.endsWith(title3)) {
				System.out.println("不跳转");
			}else {
				intent3.putExtra("placeid", placeid3);
				intent3.putExtra("mapid", mapid3);
				System.out.println("跳转3");
				startActivity(intent3);
				// The flag is cleared before finish so that no poll already queued starts a second
				// lookup or jump.
				MyConst.isGoActivity = false;
				finish();
			}
			}
		}
	}

}
