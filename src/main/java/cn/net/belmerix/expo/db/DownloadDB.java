/*
 * Brings the local SQLite tables in line with a server, working on an AsyncTask worker thread.
 * doInBackground first calls init, which fills the shared fields that every later method reads. On
 * a device not yet marked registered, it registers and stores the returned credentials, logs in to
 * get a token, applies the server's delete records and then its update records, and downloads
 * images. A registered device only logs in and applies the two record sets. Each set is fetched
 * from its own timestamp in the server table, and that timestamp is moved forward from the same
 * response. The SharedPreferences file "sp" keeps hasRegister, sysUser, sysPass and token between
 * runs.
 */
package cn.net.belmerix.expo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.net.belmerix.dialog.ExceptionDialog;
import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.utils.ImageUtils;
import cn.net.belmerix.expo.utils.PhoneInfo;
import cn.net.belmerix.expo.utils.URLSet;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDB extends AsyncTask<Context, Integer, String> {
	private final String TAG = "DownloadDB";
	public DownloadDB() {}
	SharedPreferences sp;
	Context context;
	MyHttpClient httpClient;
	PhoneInfo phoneInfo;
	SQLiteDatabase db;
	/**
	 * Set on the main thread by showNetworkExceptionDialog; each failure shows a new dialog and
	 * this field keeps only the last one.
	 */
	ExceptionDialog dialog;

	/**
	 * Must run before any other method here, because they all read these fields; doInBackground
	 * calls it first. The login and register URLs read PhoneInfo's static fields, not the instance
	 * kept here.
	 */
	private void init(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("sp", Context.MODE_PRIVATE);
		httpClient = new MyHttpClient();
		phoneInfo = new PhoneInfo(context);
		db = MyDatabase.getInstance(context);
	}

	@Override
	protected String doInBackground(Context... params) {
		// The task must be started with at least one Context; with none, params[0] throws
		// ArrayIndexOutOfBoundsException.
		Context context = params[0];
		init(context);
		// The default is false, so a fresh install takes the register path; only a status "0"
		// reply in register sets this to true.
		boolean registered = sp.getBoolean("hasRegister", false);
		Log.i(TAG, "registered: " + registered);
		if (!registered) {
			// If registration fails, the error dialog is shown and neither login nor sync runs in
			// this pass. A failed login after a successful register shows its own dialog inside
			// login.
			if (register(context)) {
				Log.i(TAG, "regisger success!............................");
				if (login(context)) {
					getDelete(context); // 获取删除记录
					getUpdate(context); // 获取更新记录
					// 下载图片，只在第一次注册成功后执行
					downloadNeededImages(Variable.Server,
							Variable.imagedownloadPath);
				}
			} else {
				showNetworkExceptionDialog(context);
			}
		} else {
			// Each run logs in again, which refreshes the stored token before syncing; images are
			// not downloaded on this path.
			if (login(context)) {
				getDelete(context);
				getUpdate(context);
			}
		}
		// The task always returns null, so its String result carries nothing.
		return null;
	}

	/**
	 * Uses the context field, so init must have run first.
	 */
	public void downloadNeededImages(String server, String imageDownloadPath) {
		ImageUtils imageUtil = new ImageUtils(context, server, imageDownloadPath);
		imageUtil.downloadInitImages();
	}

	/**
	 * 保存删除和更新的时间戳
	 */
	public void saveTimeStampdelete(Context context, String result) {
		try {
			String timeStamp = new JSONObject(result).getString("timestamp");

			SQLiteDatabase db = MyDatabase.getInstance(context);
			String sql = "update server set timestampdelete=?";
			Log.i(TAG, sql);
			db.execSQL(sql, new Object[] { timeStamp });

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void saveTimeStampupdate(Context context, String result) {
		try {
			String timeStamp = new JSONObject(result).getString("timestamp");
			SQLiteDatabase db = MyDatabase.getInstance(context);
			String sql = "update server set timestampupdate=?";
			Log.i(TAG, "save timestamp update:" + sql);
			db.execSQL(sql, new Object[] { timeStamp });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到删除和更新的时间戳
	 */
	public Long getTimeStampdelete(Context context) {
		Long timeStamp;

		SQLiteDatabase db = MyDatabase.getInstance(context);
		String sql = "select timestampdelete from server";
		Cursor cursor = db.rawQuery(sql, null);
		Log.i(TAG, "cursor.getCount():" + cursor.getCount());
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			timeStamp = cursor.getLong(0);
			Log.i(TAG, "delete timeStamp:" + timeStamp);
			cursor.close();
		} else {
			cursor.close();
			timeStamp = (long) 1000000000;
		}
		return timeStamp;
	}

	/**
	 * Same as getTimeStampdelete, but reads a separate column, so the delete and update syncs move
	 * forward independently.
	 */
	public Long getTimeStampupdate(Context context) {
		Long timeStamp;

		SQLiteDatabase db = MyDatabase.getInstance(context);
		String sql = "select timestampupdate from server";
		Cursor cursor = db.rawQuery(sql, null);
		Log.i(TAG, "get timeStamp update cursor.getCount():" + cursor.getCount());
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			timeStamp = cursor.getLong(0);
			Log.i(TAG, "timeStamp:" + timeStamp);
			cursor.close();
		} else {
			cursor.close();
			timeStamp = (long) 1000000000;
		}
		return timeStamp;
	}

	/**
	 * 获取删除记录
	 */
	private void getDelete(Context context) {
		if (sp.getString("token", "").equals("")) {
			getNewToken(context);
		}
		Long timeStamp = getTimeStampdelete(context);
		String url = URLSet.getDelete(Variable.Server, Variable.Versiontype,
				timeStamp, sp.getString("token", ""));
		String result = httpClient.GetResponse(url, context);
		// No answer (null) leaves the records and the timestamp as they were. Otherwise the
		// timestamp is saved from the same response after the records are applied, even if
		// applying them hit a JSON error.
		if (result == null)
			return;
		deleteDatabase(result);
		//这里实际写入到timestampdelete
		saveTimeStampdelete(context, result);
	}

	/**
	 * 获取修改记录
	 */
	private void getUpdate(Context context) {
		if (sp.getString("token", "").equals("")) {
			getNewToken(context);
		}
		Long timeStamp = getTimeStampupdate(context);
		String url = URLSet.getUpdate(Variable.Server, Variable.Versiontype,
				timeStamp, sp.getString("token", ""));
		String result = httpClient.GetResponse(url, context);
		System.out.println("DownloadDb:result:" + result);
		if (result == null)
			return;
		saveToDatabase(result);
		//这里写入更新的时间戳那
		saveTimeStampupdate(context, result);
	}

	/**
	 * 按删除记录删除本地数据
	 */
	private void deleteDatabase(String result) {
		try {
			db = MyDatabase.getInstance(context);
			JSONObject json = new JSONObject(result);
			// DatabaseTable.tables and hashmap are read only after this call.
			DatabaseTable.initHashMap();
			for (int i = 0; i < DatabaseTable.tables.length; i++) {
				JSONArray jsonArray;
				try {
					jsonArray = json.getJSONArray(DatabaseTable.tables[i]);
				} catch (JSONException e) {
					continue;
				}
				Log.i(TAG, "删除　" + DatabaseTable.tables[i] + " "
						+ jsonArray.length() + "条\n" + jsonArray);
				String[] columns = DatabaseTable.hashmap
						.get(DatabaseTable.tables[i]);
				if (columns == null)
					continue;
				for (int j = 0; j < jsonArray.length(); j++) {
					String args[] = new String[1];
					for (int k = 0; k < columns.length; k++) {
						args[0] = jsonArray.getJSONObject(j).getString(
								columns[0]);
						db.delete(DatabaseTable.tables[i], columns[0] + "=?",
								args);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新数据库
	 */
	private void saveToDatabase(String result) {
		try {
			JSONObject json = new JSONObject(result);
			DatabaseTable.initHashMap();
			Log.i(TAG, "table number:" + DatabaseTable.tables.length);
			for (int i = 0; i < DatabaseTable.tables.length; i++) {
				// As in deleteDatabase, a table missing from the response is skipped, and the
				// tables after it are still written.
				JSONArray jsonArray = json.optJSONArray(DatabaseTable.tables[i]);
				if (jsonArray == null)
					continue;
				Log.i(TAG, "更新 " + DatabaseTable.tables[i] + " "
						+ jsonArray.length() + "条\n" + jsonArray);
				String[] columns = DatabaseTable.hashmap.get(DatabaseTable.tables[i]);
				if (columns == null)
					continue;
				for (int j = 0; j < jsonArray.length(); j++) {
					ContentValues cv = new ContentValues();
					for (int k = 0; k < columns.length; k++) {
						String temp = jsonArray.getJSONObject(j).getString(
								columns[k]);
						// A value whose text is "null" is stored as SQL NULL, not as that word.
						if(temp.equals("null")) temp=null;
						cv.put(columns[k], temp);
					}
					db.replace(DatabaseTable.tables[i], null, cv);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showNetworkExceptionDialog(final Context context) {
		// This runs on the worker thread, so the dialog is posted to the main thread, and the task
		// goes on to its end.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dialog = new ExceptionDialog(context);
				dialog.show();
			}
		});
	}

	/**
	 * Sends the same login request as login and, on status "0", stores and returns the token;
	 * otherwise it returns "". The callers here ignore the return value and read the token from sp
	 * again.
	 */
	private String getNewToken(Context context) {
		String user = sp.getString("sysUser", "");
		String pass = sp.getString("sysPass", "");
		String url = URLSet.LoginURL(Variable.Server, Variable.Authcode,
				Variable.Versiontype, user, pass, PhoneInfo.macAddress,
				PhoneInfo.brand, PhoneInfo.model, PhoneInfo.host,
				PhoneInfo.user, PhoneInfo.device);
		String result = httpClient.GetResponse(url, context);
		String token = "";
		try {
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			if (status.equals("0")) {
				SharedPreferences.Editor e = sp.edit();
				e.putString("token", json.getString("token"));
				e.commit();
				token = json.getString("token");
			} else {
				showNetworkExceptionDialog(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Returns true only on status "0", after storing the token. A non-zero status shows the error
	 * dialog; any exception, such as a null or non-JSON response, returns false with no dialog.
	 */
	private boolean login(Context context) {
		boolean success = false;
		String user = sp.getString("sysUser", "");
		String pass = sp.getString("sysPass", "");
		String url = URLSet.LoginURL(Variable.Server, Variable.Authcode,
				Variable.Versiontype, user, pass, PhoneInfo.macAddress,
				PhoneInfo.brand, PhoneInfo.model, PhoneInfo.host,
				PhoneInfo.user, PhoneInfo.device);
		try {
			String result = httpClient.GetResponse(url, context);
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			if (status.equals("0")) {
				SharedPreferences.Editor e = sp.edit();
				e.putString("token", json.getString("token"));
				e.commit();
				success = true;
			} else {
				showNetworkExceptionDialog(context);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * On status "0", it stores hasRegister, sysUser and sysPass, which login and getNewToken read
	 * next. A non-zero status or any exception returns false, and doInBackground then shows the
	 * dialog.
	 */
	public boolean register(Context context) {
		String registerURL = URLSet.RegisterURL(Variable.Server,
				Variable.Authcode, Variable.Versiontype, PhoneInfo.macAddress,
				PhoneInfo.brand, PhoneInfo.model, PhoneInfo.host,
				PhoneInfo.user, PhoneInfo.device);
		boolean success = false;
		try {
			String result = httpClient.GetResponse(registerURL, context);
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			if (status.equals("0")) {
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean("hasRegister", true);
				e.putString("sysUser", json.getString("user"));
				e.putString("sysPass", json.getString("pass"));
				e.commit();
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}
}
