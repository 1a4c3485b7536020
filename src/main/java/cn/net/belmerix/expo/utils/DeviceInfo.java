package cn.net.belmerix.expo.utils;

/**
 * Process-wide screen size and language. BaseActivity writes the screen size on every onCreate;
 * language is "chinese" or "english" and starts as "chinese", like Variable.Language.
 */
public class DeviceInfo {
	public static int screenWidth;
	public static int screenHeight;
	public static String language = "chinese";
}
