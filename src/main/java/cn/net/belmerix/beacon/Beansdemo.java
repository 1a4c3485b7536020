/*
 * Holds mutable static fields shared across the app: coordinates, a user string, a map id,
 * preferences, an intent, and two lists with their counters.
 */
package cn.net.belmerix.beacon;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

public class Beansdemo {
	public static int x;
	public static int y;
	public static int x1;
	public static int y1;
	public static String UserString;
	public static List<String> listambitus;
	public static int ambitussum = 0;
	public static String mapid;
	public static SharedPreferences sharedPreferences;
	public static Intent intent;
	public static int newsitemsum = 0;
	public static List<String> listnews;
}
