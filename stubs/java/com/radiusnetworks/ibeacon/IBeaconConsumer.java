// Plain stand-in for the IBeaconConsumer interface of the outside iBeacon ranging library, which
// cannot be had. Written from the app's caller (MainService): told once ranging can be set up.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
