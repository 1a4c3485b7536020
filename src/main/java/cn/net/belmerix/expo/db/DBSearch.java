/*
 * Turns rows of the ar and map tables into bean lists for callers. Each query method passes its
 * SQL to rawQuery, walks the cursor from the first row until it is past the last, and copies named
 * columns into one new bean per row. The queries read the db field directly rather than calling
 * getMyWritableDatabase, so they depend on the constructor having opened it. Columns are looked up
 * with getColumnIndexOrThrow, so a result set missing any column a method reads throws
 * IllegalArgumentException instead of returning partly filled beans.
 */
package cn.net.belmerix.expo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ixmeria.museum.belmerix.net.cn.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads ar rows from the app database into ARBean lists and map rows into MapBean lists. Every
 * query runs on the connection opened in the constructor.
 */
public class DBSearch {

	Context context;
	/**
	 * Shared by every query method. Replacing it through getMyWritableDatabase changes the
	 * connection for all later calls.
	 */
	SQLiteDatabase db;

	private static String TAG = "DBSearch";

	public DBSearch(Context context) {
		this.context = context;
		// Opens the connection before any query can run, because the query methods never open it
		// themselves.
		db = getMyWritableDatabase();
	}

	/**
	 * Synchronized on this instance, so concurrent callers cannot both find no open connection and
	 * each build their own helper.
	 */
	public synchronized SQLiteDatabase getMyWritableDatabase() {
		// Reuses the current connection while it is open and asks DbHelper for a new writable one
		// only after it has been closed or was never opened.
		if (db != null && db.isOpen()) {
			return db;
		}
		DbHelper dbHelper = new DbHelper(this.context);
		db = dbHelper.getWritableDatabase();
		return db;
	}

	public List<ARBean> getTreasureARBeans() {
		List<ARBean> data = new ArrayList<ARBean>();
		// Takes the title from the place row whose placeid equals the ar row's targetplaceid,
		// keeps only ar rows whose treasure is '1', and lets DISTINCT drop identical result rows.
		String sql = " select DISTINCT ar.arid,place.title,ar.tagimageid1,ar.showimageid,ar.targetplaceid from ar join place on place.placeid=ar.targetplaceid where ar.treasure='1' \t  ";
		Log.i(TAG, sql);
		Cursor cursor = db.rawQuery(sql, null);
		// On an empty result isAfterLast is already true after moveToFirst, so the loop is skipped
		// and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ARBean bean = new ARBean();
			bean.setArid(cursor.getInt(cursor.getColumnIndexOrThrow("arid")));
			bean.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			// This select has no hostplaceid column, so the bean's hostplaceid is filled from
			// targetplaceid.
			bean.setHostplaceid(cursor.getString(cursor.getColumnIndexOrThrow("targetplaceid")));
			bean.setTagimageid1(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid1")));
			bean.setShowimageid(cursor.getString(cursor.getColumnIndexOrThrow("showimageid")));
			data.add(bean);
			cursor.moveToNext();
		}
		return data;
	}
	/**
	 * Runs the caller's SQL as given. It must yield arid, title, targetplaceid, tagimageid1 to
	 * tagimageid4, showimageid and upload_success, or the lookup throws.
	 */
	public List<ARBean> getTreasureARBeans(String sql) {
		List<ARBean> data = new ArrayList<ARBean>();
		Log.i(TAG, sql);
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ARBean bean = new ARBean();
			bean.setArid(cursor.getInt(cursor.getColumnIndexOrThrow("arid")));
			bean.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			bean.setHostplaceid(cursor.getString(cursor.getColumnIndexOrThrow("targetplaceid")));
			bean.setTagimageid1(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid1")));
			bean.setTagimageid2(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid2")));
			bean.setTagimageid3(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid3")));
			bean.setTagimageid4(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid4")));
			bean.setShowimageid(cursor.getString(cursor.getColumnIndexOrThrow("showimageid")));
			// The upload_success column is stored through setSuccess, so it appears in the bean's
			// success field.
			bean.setSuccess(cursor.getInt(cursor.getColumnIndexOrThrow("upload_success")));
			data.add(bean);
			cursor.moveToNext();
		}
		return data;
	}
	public List<ARBean> getARBeans() {
		List<ARBean> list = new ArrayList<ARBean>();
		// Only non-treasure rows that have both a show image and a first tag image are read. The
		// loop also needs hostplaceid, targetplaceid, treasure and success in the ar table.
		String sql = "SELECT * FROM ar where showimageid is not null and tagimageid1 is not null and treasure=0";
		Log.i(TAG, sql);
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ARBean bean = new ARBean();
			bean.setArid(cursor.getInt(cursor.getColumnIndexOrThrow("arid")));
			bean.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			bean.setHostplaceid(cursor.getString(cursor.getColumnIndexOrThrow("hostplaceid")));
			bean.setTargetplaceid(cursor.getString(cursor.getColumnIndexOrThrow("targetplaceid")));
			bean.setTagimageid1(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid1")));
			bean.setTagimageid2(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid2")));
			bean.setTagimageid3(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid3")));
			bean.setTagimageid4(cursor.getString(cursor.getColumnIndexOrThrow("tagimageid4")));
			bean.setShowimageid(cursor.getString(cursor.getColumnIndexOrThrow("showimageid")));
			bean.setTreasure(cursor.getInt(cursor.getColumnIndexOrThrow("treasure")));
			bean.setSuccess(cursor.getInt(cursor.getColumnIndexOrThrow("success")));
			list.add(bean);
			cursor.moveToNext();
		}
		return list;
	}
	/**
	 * Runs the caller's SQL on the map table as given. Only the map columns of DbHelper's schema
	 * are read: mapid, floorname, buildingname, map_imageid and floor. No row gives an empty list.
	 */
	public List<MapBean> getMapBeans(String sql) {
		List<MapBean> list = new ArrayList<MapBean>();
		Log.i(TAG, sql);
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MapBean bean = new MapBean();
			bean.setMapid(cursor.getInt(cursor.getColumnIndexOrThrow("mapid")));
			bean.setFloorName(cursor.getString(cursor.getColumnIndexOrThrow("floorname")));
			bean.setBuildingName(cursor.getString(cursor.getColumnIndexOrThrow("buildingname")));
			bean.setMap_imageid(cursor.getInt(cursor.getColumnIndexOrThrow("map_imageid")));
			bean.setFloor(cursor.getString(cursor.getColumnIndexOrThrow("floor")));
			list.add(bean);
			cursor.moveToNext();
		}
		// Releases the cursor once every row has been copied into the list.
		cursor.close();
		return list;
	}
}
