/*
 * Mutable static fields shared app-wide for version type, download path, language, current map id,
 * screen and map sizes, a scale factor, and auth and server strings.
 */
package cn.net.belmerix.expo.constant;

public class Variable {
	public static String Versiontype;
	public static String imagedownloadPath 		= "";
	public static String Language 	= "chinese";
	public static int currentMapID 	= 0;
	public static int ScreenWidth, ScreenHeight;
	public static float mapShrinkTimes;
	public static int realMapWidth, realMapHeight;
	public static String Authcode;
	public static String Server;

}
