/*
 * Collects the app's constants in one place: server host, port and timeout, request path fragments
 * appended to the host, storage locations, list-type and layout codes, and feature flags. All
 * members are static.
 */
package ixmeria.museum.belmerix.net.cn;

import android.os.Environment;

public abstract class Conf {
	public static final String TAG = "MuseumApp";
	public static final int TIMEOUT = 8000; 
	/**
	 * Read once when Conf loads; a system property named tess.server, when set, replaces the
	 * built-in host.
	 */
	public static final String SERVER = System.getProperty("tess.server", "https://203.0.113.10"); 
	public static final int PORT = 443; 
	public static final String UPDATE = "/tess/api/ips.php?getupdate&token=";
	public static final String VERSION = "/tess/ips.php?getversion=";
	public static final String REGISTER = "/tess/api/register.php?";
	public static final String DELETED = "/tess/api/ips.php?getdeleted&token=";
	public static final String FILE = "/tess/api/ips.php?getfile=";
	public static final String IMAGETH = "/tess/api/ips.php?getimageth=";
	public static final String IMAGE = "/tess/api/ips.php?getimagefile=";
	public static final String LOGIN = "/tess/api/login-ips.php?";	
	public static final String WEB_STORE = "https://market.android.com/details?id=";
	public static final String FILE_NAME = "/.belmerix.ixmeria.museum/";
	public static final String SQLITE = "ixmeria_museum.sqlite";
	public static final String SP = "sp";
	public static final String AUTH_CODE = "YOUR_AUTH_CODE";
	public static final boolean FORCE_ON_SITE = true;
	public static final boolean BEACON_ON = true;	
	public static final int AROUND_INFO = 1;   //本物件　（info）
	public static final int COLLECT = 2;   //蓄積
	public static final int EXHIBIT_LIST_ALL = 3;   //展示物ループ
	public static final int ROOM_LIST = 4;   //展示室ループ
	
	public static final int LINEAR_LAYOUT = 1;
	public static final int FRAME_LAYOUT = 2;
	
	/**
	 * Evaluated when Conf is first loaded, so the external storage root is fixed at that moment.
	 */
	public final static String SDCARD_AUDIO = Environment.getExternalStorageDirectory() + FILE_NAME;	
	public final static String PHOTO = Environment.getExternalStorageDirectory() + "/Photo/ixmeria/";
	public static final String AR_XML ="/data/data/ixmeria.museum.belmerix.net.cn/cache/";
	public static final String SDCARD_AR_GAME = AR_XML+"ar_game.xml";
	/**
	 * Same directory as BitmapCache's SDCARD and as AR_XML; CreateXML.WriteFileData writes its
	 * files here.
	 */
	public static final String SDCARD="/data/data/ixmeria.museum.belmerix.net.cn/cache/";
	
	/**
	 * The only non-final member, so its value is shared process-wide and can change at run time.
	 */
	public static boolean canExit = false;//退出标记
}
