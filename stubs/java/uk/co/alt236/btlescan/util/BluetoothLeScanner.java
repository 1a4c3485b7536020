// Plain stand-in for the BluetoothLeScanner class of the outside "btlescan" library, which cannot
// be had. Written from the app's callers: starts and stops the adapter's LE scan for one callback,
// for a given time in milliseconds or, with a duration below 0, until stopped.
package uk.co.alt236.btlescan.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

public class BluetoothLeScanner {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter.LeScanCallback mLeScanCallback;
	private final BluetoothUtils mBluetoothUtils;
	private boolean mScanning;

	private final Runnable mStopRunnable = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(-1, false);
		}
	};

	public BluetoothLeScanner(BluetoothAdapter.LeScanCallback leScanCallback, BluetoothUtils bluetoothUtils) {
		mLeScanCallback = leScanCallback;
		mBluetoothUtils = bluetoothUtils;
	}

	public void scanLeDevice(int duration, boolean enable) {
		BluetoothAdapter adapter = mBluetoothUtils.getBluetoothAdapter();
		mHandler.removeCallbacks(mStopRunnable);
		if (adapter == null) {
			mScanning = false;
			return;
		}
		if (enable) {
			if (mScanning)
				return;
			if (duration > 0)
				mHandler.postDelayed(mStopRunnable, duration);
			mScanning = adapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			adapter.stopLeScan(mLeScanCallback);
		}
	}
}
