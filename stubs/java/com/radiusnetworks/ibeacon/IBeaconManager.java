// Plain stand-in for the IBeaconManager class of the outside iBeacon ranging library, which cannot
// be had. Written from the app's caller (MainService): ranges through Android's own Bluetooth LE
// scan, reads the iBeacon frames it sees, and every scan period (1.1 s) hands the range notifier
// the beacons of each ranged region seen in that period.
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IBeaconManager {
	private static final String TAG = "IBeaconManager";
	private static final long SCAN_PERIOD = 1100;
	private static IBeaconManager sInstance;

	// The caller passes itself while it is still being constructed, so the context is only used
	// from bind on.
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<IBeaconConsumer> mConsumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> mRegions = new ArrayList<Region>();
	// Beacons seen in the current period, the latest reading of each UUID/major/minor.
	private final Map<String, IBeacon> mSeen = new LinkedHashMap<String, IBeacon>();
	private RangeNotifier mRangeNotifier;
	private BluetoothAdapter mAdapter;
	private boolean mRanging;

	private IBeaconManager(Context context) {
		mContext = context;
	}

	/** One manager per context: a new service instance gets a fresh one. */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (sInstance == null || sInstance.mContext != context)
			sInstance = new IBeaconManager(context);
		return sInstance;
	}

	/** Calls the consumer's onIBeaconServiceConnect on the main thread. */
	public void bind(final IBeaconConsumer consumer) {
		if (mAdapter == null) {
			BluetoothManager manager = (BluetoothManager) mContext.getApplicationContext()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mAdapter = manager != null ? manager.getAdapter() : null;
		}
		if (!mConsumers.contains(consumer))
			mConsumers.add(consumer);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConsumers.contains(consumer))
					consumer.onIBeaconServiceConnect();
			}
		});
	}

	/** When the last consumer goes, ranging stops and the regions and notifier are dropped. */
	public void unBind(IBeaconConsumer consumer) {
		mConsumers.remove(consumer);
		if (mConsumers.isEmpty()) {
			mHandler.removeCallbacks(mCycle);
			stopScan();
			mRanging = false;
			mRegions.clear();
			mRangeNotifier = null;
			synchronized (mSeen) {
				mSeen.clear();
			}
		}
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		mRangeNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (mConsumers.isEmpty())
			throw new RemoteException("not bound");
		mRegions.add(region);
		if (!mRanging) {
			mRanging = true;
			startScan();
			mHandler.postDelayed(mCycle, SCAN_PERIOD);
		}
	}

	// Ends a scan period: reports what was seen, then scans again (which also picks up an adapter
	// switched on meanwhile).
	private final Runnable mCycle = new Runnable() {
		@Override
		public void run() {
			stopScan();
			List<IBeacon> seen;
			synchronized (mSeen) {
				seen = new ArrayList<IBeacon>(mSeen.values());
				mSeen.clear();
			}
			for (Region region : new ArrayList<Region>(mRegions)) {
				Collection<IBeacon> inRegion = new ArrayList<IBeacon>();
				for (IBeacon b : seen) {
					if (region.matches(b))
						inRegion.add(b);
				}
				if (mRangeNotifier != null)
					mRangeNotifier.didRangeBeaconsInRegion(inRegion, region);
			}
			if (mRanging) {
				startScan();
				mHandler.postDelayed(mCycle, SCAN_PERIOD);
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			IBeacon b = IBeacon.fromScanData(scanRecord, rssi);
			if (b != null) {
				synchronized (mSeen) {
					mSeen.put(b.getProximityUuid() + "/" + b.getMajor() + "/" + b.getMinor(), b);
				}
			}
		}
	};

	private void startScan() {
		try {
			if (mAdapter != null)
				mAdapter.startLeScan(mLeScanCallback);
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to scan: " + e);
		}
	}

	private void stopScan() {
		try {
			if (mAdapter != null)
				mAdapter.stopLeScan(mLeScanCallback);
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to scan: " + e);
		}
	}
}
