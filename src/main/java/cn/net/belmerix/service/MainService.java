/*
 * Runs in the background to guess which exhibit a visitor stands near from Bluetooth LE beacons,
 * and opens that exhibit's page. After checking BLE support it opens the database, empties the
 * beacon_position buffer and binds the beacon manager. Once that connects, each ranging callback
 * stores beacons closer than ScanMeter in the buffer. After four callbacks that saw such a beacon,
 * LetsGo takes the UUID with the lowest average distance, looks up its place and title, starts
 * ExhibitActivity unless that place is already current, and clears the buffer. The counter times
 * and the buffer are reset together by deleteData.
 */
package cn.net.belmerix.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.ui.ExhibitActivity;

import java.util.ArrayList;
import java.util.Collection;

public class MainService extends Service implements IBeaconConsumer{
	final String TAG = "MainService";
	private IBeaconManager iBeaconManager= IBeaconManager.getInstanceForApplication(this);
	private final int ScanMeter = 20;
	String status;
	SQLiteDatabase db;
	String currentPlaceid;
	int REQUEST_ENABLE_BT=0;

	private BluetoothAdapter mBluetoothAdapter;


	public MainService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"onCreate");
		// The else keeps init from running on devices without BLE, because stopSelf does not
		// return early from this method.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG,"ble not supported");
			stopSelf();
		}else{
			init();
		}
		
	}

	@SuppressLint("NewApi")
	private void init(){
		if(db==null){
			DbHelper dbh = new DbHelper(this);
			db=dbh.getWritableDatabase();	
		}
		// Rows left from an earlier run are dropped, so the first decision rests only on fresh
		// readings.
		deleteData();
		iBeaconManager.bind(this);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The system dialog only asks the user to turn Bluetooth on. FLAG_ACTIVITY_NEW_TASK is
            // needed because a Service has no activity task to start it in.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
        } 

	}
	

	@Override
	public void onIBeaconServiceConnect() {
		iBeaconManager.setRangeNotifier(new RangeNotifier() {			
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				if(iBeacons.size() > 0) {
			    	Log.i(TAG, "The first iBeacon I see is about "+
			    	iBeacons.iterator().next().getAccuracy()+" meters away.");
			    }
				StringBuilder sb = new StringBuilder();
				Log.i(TAG, "ibeacon size:"+iBeacons.size());
				boolean inRange = false;
				for(IBeacon ibeacon:iBeacons){
					
					// getAccuracy is the estimated distance in metres, so only beacons under 20 m
					// go into the buffer. Farther ones still appear in the log text.
					if(ibeacon.getAccuracy()<ScanMeter){
						inRange = true;
						insertDB(ibeacon);					
					}
					// LetsGo resets times, so later beacons in the same callback skip this.
					if(times>=4){
						LetsGo();
					}
					sb.append("ProximityUuid: "+ibeacon.getProximityUuid()+"\n");
					sb.append("Meter: "+ibeacon.getAccuracy()+"\n");
					sb.append("Major: "+ibeacon.getMajor()+"\n");
					sb.append("Minior: "+ibeacon.getMinor()+"\n");
					sb.append("Proximity: "+ibeacon.getProximity()+"\n");
					sb.append("Rssi: "+ibeacon.getRssi()+"\n");
					sb.append("TxPower: "+ibeacon.getTxPower()+"\n");
					sb.append("\n\n\n");
				}
				// times counts callbacks, not beacons, so a callback with three near beacons adds
				// one. After four such callbacks times is 4. In the fifth non-empty callback, the
				// first beacon triggers LetsGo after its own insert.
				if(inRange)	times++;
				status = sb.toString();
				Log.i(TAG,sb.toString());
				
				
			}
		});
		try {
			// A Region with null identifiers matches every beacon, so all visible beacons are
			// ranged.
			iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
		} catch (RemoteException e) {   }
	}
	public int count;
	int times;
	long lastTime=System.currentTimeMillis();
	protected void LetsGo() {
		String targetUUID=this.getGoUUID();
		
	    // The left joins keep a beacon row even when place or translation has no match. Only the
	    // first returned row is read.
	    String sql  = "select uuid,placeid,chinese,collect from beacon left join place using(placeid) left join translation on title=original where uuid=?";
	    Cursor cursor = db.rawQuery(sql, new String[]{targetUUID});
	    if(cursor.getCount()!=0){
	    	cursor.moveToFirst();
	    	String placeid = cursor.getString(cursor.getColumnIndexOrThrow("placeid"));
	    	String title = cursor.getString(cursor.getColumnIndexOrThrow("chinese"));
	    	int collect = cursor.getInt(cursor.getColumnIndexOrThrow("collect"));
	    	Log.i(TAG,"LetGo:"+targetUUID+" placeid:"+placeid);
	    	// The same place is not opened again, but the buffer is still cleared below, also
	    	// when the nearest beacon is not one of the museum's.
	    	if(!placeid.equals(currentPlaceid)){
	    		Log.i(TAG,"before Start Exhibit:"+times);
		    	startExhibitActivity(placeid,title,collect);
	    	} 
	    }	     
	    cursor.close();
	    // Clearing also resets times, so the next decision needs four new qualifying callbacks.
	    deleteData();
	}

	private void deleteData(){
		String sql="delete from beacon_position";
		db.execSQL(sql);
		times=0;
	}
	
	private String getGoUUID(){
		String uuid="";
		BeanBeacon b1 = new BeanBeacon();
		BeanBeacon b2 = new BeanBeacon();
		// Rows are grouped per UUID, ordered by ascending average distance with more readings
		// breaking ties, and at most two are read. For example, A averaging 3.2 m over 5 readings
		// and B averaging 4.1 m over 9 come back as A, then B.
		String sql = "select   uuid,avg(meter) as avg,count(uuid) as count from beacon_position   group by uuid order by  avg,count(uuid) desc  limit 0,2";
		
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getCount()>0){
			int rownum=0;
			while(cursor.moveToNext()){
				 uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
				double avg = cursor.getDouble(cursor.getColumnIndexOrThrow("avg"));
				int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
				if(rownum==0){
					b1.setUuid(uuid);
					b1.setMeter(avg);
					b1.setCount(count);
				}
				if(rownum==1){
					b2.setUuid(uuid);
					b2.setMeter(avg);
					b2.setCount(count);
				}
					
				rownum++;
			}
			if(b1.getCount()-b2.getCount()>=2){
				uuid = b1.getUuid();
			}
			if(b2.getCount()-b1.getCount()>=2){
				uuid = b2.getUuid();
			}
		}
		cursor.close();
		// the nearest beacon (first row) is always the result
		uuid = b1.getUuid();
		
		Log.i(TAG,"getUUID:"+uuid.toUpperCase());
		// LetsGo compares this upper-cased value with beacon.uuid using plain SQL equality.
		return uuid.toUpperCase();
	}
	
	protected void insertDB(IBeacon ibeacon){
		int sum=0;
		String sql = "insert into beacon_position (uuid,meter,lasttime) values(?,?,?)";
		String sqlCount="select count(*) from beacon_position";
		Cursor cursorCount = db.rawQuery(sqlCount, null);
		if(cursorCount.getCount()>0){
			cursorCount.moveToFirst();
			sum=cursorCount.getInt(cursorCount.getColumnIndexOrThrow("count(*)"));
		}
		cursorCount.close();
		// Rows are stamped in batches of ten. lastTime is refreshed only when the buffer holds 0,
		// 10, 20 and so on rows, so the ten rows inserted at counts 0 to 9 all carry the time
		// taken at count 0.
		if(sum%10==0){
			lastTime=System.currentTimeMillis();
		}
		
		// Inserts continue while the buffer holds at most 100 rows, so it peaks at 101. After
		// that, readings are only logged until deleteData empties the buffer.
		if(sum>100){
			Log.i(TAG,"Done----------------------------------");
		}else{
			Log.i(TAG,"insert start--------------------------");
			Log.i(TAG,sql);
			Log.i(TAG,"UUID:"+ibeacon.getProximityUuid());
			Log.i(TAG,"meter:"+ibeacon.getAccuracy());
			// The distance and timestamp are bound as strings.
			db.execSQL(sql,new String[]{ibeacon.getProximityUuid(),ibeacon.getAccuracy()+"",lastTime+""});
			Log.i(TAG,"insert done---------------------------");
		}
		
	}

	private ArrayList<String> arrIcon = new ArrayList<String>();
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private ArrayList<String> arrCollect = new ArrayList<String>();
	private ArrayList<String> arrId = new ArrayList<String>();
	protected void startExhibitActivity(String id,String title,int collect) {
		Intent in = new Intent();
		in.putExtra("id", id);
		in.putExtra("title", title);
		in.putExtra("collect", collect);
		in.setClass(this, ExhibitActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);

		// The place is recorded after launching so that later decisions in LetsGo skip reopening
		// it.
		currentPlaceid = id;
	}

	public void onDestroy() {
		// Releases the binding made in init.
		iBeaconManager.unBind(this);
		super.onDestroy();
	}
	
}
