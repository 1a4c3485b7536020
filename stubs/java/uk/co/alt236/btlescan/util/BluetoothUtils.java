// Plain stand-in for the BluetoothUtils class of the outside "btlescan" library, which cannot be
// had. Written from the app's callers: the default adapter's state, LE support, and asking the
// user to switch Bluetooth on.
package uk.co.alt236.btlescan.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothUtils {
	private static final int REQUEST_ENABLE_BT = 2001;
	private final Activity mActivity;
	private final BluetoothAdapter mBluetoothAdapter;

	public BluetoothUtils(Activity activity) {
		mActivity = activity;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Null when the device has no Bluetooth. */
	BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public boolean isBluetoothOn() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	public boolean isBluetoothLeSupported() {
		return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** Shows the system's "turn Bluetooth on" request when there is an adapter and it is off. */
	public void askUserToEnableBluetoothIfNeeded() {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}
}
