// Plain stand-in for the IBeacon class of the outside iBeacon ranging library, which cannot be
// had. Written from the app's caller (MainService): one beacon reading taken from an LE scan
// record's iBeacon frame, with its estimated distance.
package com.radiusnetworks.ibeacon;

public class IBeacon {
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	private final String mProximityUuid;
	private final int mMajor;
	private final int mMinor;
	private final int mTxPower;
	private final int mRssi;

	private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		mProximityUuid = proximityUuid;
		mMajor = major;
		mMinor = minor;
		mTxPower = txPower;
		mRssi = rssi;
	}

	/**
	 * Reads the advertising structures (length, type, data) of a scan record and returns the
	 * iBeacon in Apple's manufacturer data (type 0xFF, company 0x004C, then 0x02 0x15, a 16-byte
	 * UUID, major and minor big endian, signed tx power at 1 m), or null when there is none.
	 */
	static IBeacon fromScanData(byte[] record, int rssi) {
		if (record == null)
			return null;
		int i = 0;
		while (i + 1 < record.length) {
			int len = record[i] & 0xff;
			if (len == 0)
				return null;
			if (len >= 26 && i + len < record.length && (record[i + 1] & 0xff) == 0xff
					&& record[i + 2] == 0x4c && record[i + 3] == 0x00
					&& record[i + 4] == 0x02 && record[i + 5] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int k = 0; k < 16; k++) {
					if (k == 4 || k == 6 || k == 8 || k == 10)
						uuid.append('-');
					uuid.append(String.format("%02x", record[i + 6 + k] & 0xff));
				}
				int major = ((record[i + 22] & 0xff) << 8) | (record[i + 23] & 0xff);
				int minor = ((record[i + 24] & 0xff) << 8) | (record[i + 25] & 0xff);
				return new IBeacon(uuid.toString(), major, minor, record[i + 26], rssi);
			}
			i += len + 1;
		}
		return null;
	}

	/** The UUID in lower case, dashed 8-4-4-4-12. */
	public String getProximityUuid() {
		return mProximityUuid;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	public int getRssi() {
		return mRssi;
	}

	public int getTxPower() {
		return mTxPower;
	}

	/**
	 * Distance in metres from the log-distance path loss model (exponent 2): the tx power is the
	 * rssi at 1 m, and every 20 dB less means ten times farther. -1 when unknown.
	 */
	public double getAccuracy() {
		if (mRssi == 0 || mTxPower == 0)
			return -1;
		return Math.pow(10.0, (mTxPower - mRssi) / 20.0);
	}

	public int getProximity() {
		double d = getAccuracy();
		if (d < 0)
			return PROXIMITY_UNKNOWN;
		if (d < 0.5)
			return PROXIMITY_IMMEDIATE;
		if (d < 4.0)
			return PROXIMITY_NEAR;
		return PROXIMITY_FAR;
	}
}
