/*
 * Static values shared app-wide: a database file name and version, plus one mutable id list and
 * two flags.
 */
package cn.net.belmerix.expo.constant;

import java.util.ArrayList;

public class MyConst {

	public static String databaseName = "database.sqlite";
	public static int DATABASE_VERSION = 1;
	public static ArrayList<Integer> idArray = new ArrayList<Integer>();
	public static Boolean isGoActivity = true;
	public static Boolean isGoActivity2 = true;

}
