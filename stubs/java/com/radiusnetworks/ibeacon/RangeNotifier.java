// Plain stand-in for the RangeNotifier interface of the outside iBeacon ranging library, which
// cannot be had. Written from the app's caller (MainService): gets the beacons of a region seen
// in each scan period.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
