// Plain stand-in for the Region class of the outside iBeacon ranging library, which cannot be
// had. Written from the app's caller (MainService): a named set of beacons; a null proximity
// UUID, major or minor matches any value.
package com.radiusnetworks.ibeacon;

public class Region {
	private final String mUniqueId;
	private final String mProximityUuid;
	private final Integer mMajor;
	private final Integer mMinor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		mUniqueId = uniqueId;
		mProximityUuid = proximityUuid;
		mMajor = major;
		mMinor = minor;
	}

	boolean matches(IBeacon iBeacon) {
		return (mProximityUuid == null || mProximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
				&& (mMajor == null || mMajor.intValue() == iBeacon.getMajor())
				&& (mMinor == null || mMinor.intValue() == iBeacon.getMinor());
	}

	@Override
	public String toString() {
		return mUniqueId;
	}
}
