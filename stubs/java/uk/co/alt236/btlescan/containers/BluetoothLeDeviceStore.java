// Plain stand-in for the BluetoothLeDeviceStore class of the outside "btlescan" library, which
// cannot be had. Written from the app's callers: keeps the latest reading of each device seen.
package uk.co.alt236.btlescan.containers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

public class BluetoothLeDeviceStore {
	// Scan callbacks come on a binder thread while the UI thread clears, so all access locks.
	private final Map<String, BluetoothLeDevice> mDeviceMap = new LinkedHashMap<String, BluetoothLeDevice>();

	/** A newer reading of a known address replaces the older one. */
	public synchronized void addDevice(BluetoothLeDevice device) {
		mDeviceMap.put(device.getAddress(), device);
	}

	public synchronized void clear() {
		mDeviceMap.clear();
	}

	/** A snapshot of the devices, in the order they were first seen. */
	public synchronized EasyObjectCursor<BluetoothLeDevice> getDeviceCursor() {
		return new EasyObjectCursor<BluetoothLeDevice>(new ArrayList<BluetoothLeDevice>(mDeviceMap.values()));
	}
}
