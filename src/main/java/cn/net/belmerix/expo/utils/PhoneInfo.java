package cn.net.belmerix.expo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The device data sent with register and login. The constructor fills the static fields: the
 * Wi-Fi MAC address and Build's brand, model, host, user and device.
 */
public class PhoneInfo {
	public static String macAddress;
	public static String brand;
	public static String model;
	public static String host;
	public static String user;
	public static String device;

	public PhoneInfo(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null && wifi.getConnectionInfo() != null) {
			macAddress = wifi.getConnectionInfo().getMacAddress();
		}
		brand = Build.BRAND;
		model = Build.MODEL;
		host = Build.HOST;
		user = Build.USER;
		device = Build.DEVICE;
	}
}
