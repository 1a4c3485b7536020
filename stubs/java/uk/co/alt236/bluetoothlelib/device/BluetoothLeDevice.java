// Plain stand-in for the BluetoothLeDevice class of the outside "bluetoothlelib" library, which
// cannot be had. Written from the app's callers (Navigation*, MyAddressAcvity*): one LE scan
// reading (device, rssi, scan record; the time is not kept) and the iBeacon fields read from its scan record.
package uk.co.alt236.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
	private final BluetoothDevice mDevice;
	private final int mRssi;
	private boolean mIBeacon;
	private int mMinor;
	private int mTxPower;

	public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long time) {
		mDevice = device;
		mRssi = rssi;
		readIBeacon(scanRecord);
	}

	/**
	 * Looks through the advertising structures (length, type, data) for Apple's manufacturer
	 * data (type 0xFF, company 0x004C) holding an iBeacon frame (0x02 0x15): 16-byte UUID,
	 * major, minor (big endian) and the signed tx power measured at 1 m.
	 */
	private void readIBeacon(byte[] record) {
		if (record == null)
			return;
		int i = 0;
		while (i + 1 < record.length) {
			int len = record[i] & 0xff;
			if (len == 0)
				break;
			if (len >= 26 && i + len < record.length && (record[i + 1] & 0xff) == 0xff
					&& record[i + 2] == 0x4c && record[i + 3] == 0x00
					&& record[i + 4] == 0x02 && record[i + 5] == 0x15) {
				mMinor = ((record[i + 24] & 0xff) << 8) | (record[i + 25] & 0xff);
				mTxPower = record[i + 26];
				mIBeacon = true;
				return;
			}
			i += len + 1;
		}
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	public int getRssi() {
		return mRssi;
	}

	public boolean isIBeacon() {
		return mIBeacon;
	}

	public int getMinor() {
		return mMinor;
	}

	/**
	 * Distance in metres from the log-distance path loss model (exponent 2): the tx power is the
	 * rssi at 1 m, and every 20 dB less means ten times farther. -1 when unknown.
	 */
	public double getAccuracy() {
		if (!mIBeacon || mRssi == 0 || mTxPower == 0)
			return -1;
		return Math.pow(10.0, (mTxPower - mRssi) / 20.0);
	}
}
