/*
 * Syncs local SQLite tables with a server over HTTP. register stores a server, user and pass, and
 * getToken trades them for a token. getUpdate and getDeleted then send that token with a stored
 * timestamp and apply the returned per-table JSON arrays in one transaction. These calls share
 * state through SharedPreferences keys such as "server", "user", "pass", "token", "timestamp" and
 * "timestamp_delete", so they depend on running in that order. addList must supply one column-name
 * array per table before any sync.
 */
package ixmeria.museum.belmerix.net.cn;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import cn.net.belmerix.expo.db.UpdateLog;
import cn.net.belmerix.expo.updatenotify.UpdateLogActivity;
import cn.net.belmerix.expo.utils.NotificationTool;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDB {
	private final String TAG = "DownloadDB";
	private Context cxt = null;
	private SharedPreferences pre = null;
	/**
	 * Keys read from update and deleted responses. The first countTable entries also serve as the
	 * table names written to, and entries counted back from the end hold the version, onsite and
	 * timestamp values.
	 */
	private String[] getUpdate = null;
	/**
	 * Column names for each table, index-aligned with getUpdate. dealInfo reads each JSON field by
	 * these names, and updateSQL writes them to the columns of the same name.
	 */
	private ArrayList<String[]> list = new ArrayList<String[]>();
	private MyHttpClient httpClient = null;
	private SQLiteDatabase db = null;
	public String language = null;
	/**
	 * Set only after a successful getUpdate, from the response entry three positions from the end
	 * of getUpdate.
	 */
	public boolean onsite = false;

	private String registerParameter;
	public String versionInfo;
	public String vm;
	
	/**
	 * Shared singleton. getUpdate resets its place and message counts, and dealInfo refills them.
	 */
	UpdateLog myLog = UpdateLog.getInstance();

	public DownloadDB(Context cxt, SharedPreferences pre, String[] getUpdate,
			MyHttpClient httpClient, SQLiteDatabase db, String language) {
		this.cxt = cxt;
		this.pre = pre;
		this.getUpdate = getUpdate;
		this.httpClient = httpClient;
		this.db = db;
		this.language = language;
		onsite = false;
		
		// Order matters here: registerParameter reads language and vm, so both must be set before
		// it runs.
		versionInfo = getVersion();
		vm=getVM();
		registerParameter = registerParameter(versionInfo);
		

	}

	/**
	 * Arrays are appended in call order, so they must be passed in the same order as the table
	 * names in getUpdate.
	 */
	public void addList(String[]... strs) {
		int length = strs.length;
		for (int i = 0; i < length; i++) {
			list.add(strs[i]);
		}
	}

	/**
	 * Servers are tried in list order. The first response that carries every key in strs wins and
	 * stops the loop. info[0] is saved as user and info[1] as pass, so strs must list those two
	 * keys first.
	 */
	public void register(ArrayList<String> arrayServer, String registerUrl,
			String[] strs) {

		// An empty parameter string means building it failed, and in that case no server is
		// contacted.
		if (!registerParameter.equals("")) {
			int length = arrayServer.size();
			for (int i = 0; i < length; i++) {
				String url = arrayServer.get(i) + registerUrl
						+ registerParameter;
				Log.i(TAG, url);
				String[] info = downDB("register", url, strs);
				if (info != null && info.length > 0) {
					pre.edit().putString("server", arrayServer.get(i)).commit();
					pre.edit().putString("user", info[0]).commit();
					pre.edit().putString("pass", info[1]).commit();
					break;
				}
			}
		}
	}

	private String getVersion() {
		PackageInfo info = null;
		try {
			info = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(),
					0);
			Log.i("log", "version:" + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info.versionName;
	}
	
	/**
	 * Reads the "vm" entry of the application's manifest meta-data. Without a meta-data bundle,
	 * the NullPointerException is caught and vm stays null, so the vi parameter later reads as the
	 * version name followed by "_null".
	 */
	private String getVM()
	{
		try {
	        ApplicationInfo ai = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
	        vm = ai.metaData.getString("vm");
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e("jsmith", "Failed to load meta-data, NameNotFound: " + e.getMessage());
	    } catch (NullPointerException e) {
	        Log.e("jsmith", "Failed to load meta-data, NullPointer: " + e.getMessage());
	    }

		System.out.println("infoType:" + vm);
		return vm; 
	}

	public String registerParameter(String versionInfo) {
		String registerParameter = "";
		WifiManager wifi = (WifiManager) cxt
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		StringBuffer sb = new StringBuffer();
		if (mac != null) {
			for (int i = 0, j = 1; i < mac.length(); i++, j++) {
				if (!mac.substring(i, j).toString().trim().equals(":".trim())) {
					sb.append(mac.substring(i, j).toString().trim());
				}
			}
		}

		WifiInfo info = wifi.getConnectionInfo();
		Log.i("mac", "mac:" + info.getMacAddress());
		mac = info.getMacAddress();

		try {
			// Of the build fields, only MODEL and USER are URL-encoded; BRAND, HOST and DEVICE are
			// appended as they are. Any exception leaves the result empty, which turns register
			// and getToken into no-ops.
			registerParameter = "macid=" + mac
					+ "&authcode=YOUR_AUTH_CODE&brand=" + Build.BRAND
					+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
					+ "&host=" + Build.HOST + "&uuser="
					+ URLEncoder.encode(Build.USER, "UTF-8") + "&device="
					+ Build.DEVICE + "&vi=" + versionInfo+"_"+vm + "&l=" + language;
			pre.edit().putString("brand", Build.BRAND).commit();
		} catch (Exception e) {

		}
		
		return registerParameter;
	}

	/**
	 * Uses the same server loop as register, but sends the stored user and pass. It returns true
	 * at the first server that answers with the keys in strs, storing that server and info[0] as
	 * the token.
	 */
	public boolean getToken(String tokenUrl, String[] strs,
			ArrayList<String> arrayServer) {
		if (!registerParameter.equals("")) {
			int length = arrayServer.size();
			for (int i = 0; i < length; i++) {
				String url = arrayServer.get(i) + tokenUrl + "user="
						+ pre.getString("user", "") + "&pass="
						+ pre.getString("pass", "") + "&" + registerParameter
						+ "&l=" + language;
				String[] info = downDB("tokenDown", url, strs);
				if (info != null && info.length > 0) {
					pre.edit().putString("server", arrayServer.get(i)).commit();
					pre.edit().putString("token", info[0]).commit();
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public boolean getUpdate(String versionInfo, String updateUrl, int countTable) {
		boolean success = true;
		// The token value is appended directly after updateUrl. With no stored timestamp, the
		// default "1000000000" is sent.
		String url = pre.getString("server", "") + updateUrl
				+ pre.getString("token", "") + "&timestamp="
				+ pre.getString("timestamp", "1000000000") + "&vi="
				+ versionInfo+"_"+vm + "&l=" + language;
		String[] info = downDB("update", url, getUpdate);
		try {
			// If the download failed, info is null and the resulting exception is swallowed here,
			// so the check below reports the failure.
			if (info[getUpdate.length - 6] != null) {
				pre.edit().putString("versionNew", info[getUpdate.length - 6])
						.commit();
				pre.edit()
						.putString("versionMandatory",
								info[getUpdate.length - 5]).commit();
			}
		} catch (Exception e) {

		}

		if (info != null && info.length > 0) {
			db.beginTransaction();
			// dealInfo counts only tables with rows: a sync without any starts from 0, not the last count
			myLog.setPlaceCount(0);
			myLog.setMessageCount(0);

			// Each table is applied in turn inside the one transaction. The first table whose JSON
			// fails to parse rolls back every table written before it, and getUpdate returns false
			// without moving the timestamp.
			for (int i = 0; i < countTable; i++) {
				Log.i("log", "table >>>" + getUpdate[i]);
				if (!dealInfo(info[i], i, list.get(i), false)) {
					// roll back the open transaction
					db.endTransaction();
					success = false;
					return success;
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			// Boolean.valueOf gives true only for "true" in any letter case; anything else,
			// including null, gives false.
			onsite = Boolean.valueOf(info[getUpdate.length - 3]);
			String timestampServer = info[getUpdate.length - 2];
			// The timestamp is stored only after the commit, so the next request asks for changes
			// after this server time.
			pre.edit().putString("timestamp", timestampServer).commit();

			String timestampMobile = String.valueOf(System
					.currentTimeMillis());
			// A millisecond time has 13 digits, so keeping its first 10 gives whole seconds.
			timestampMobile = timestampMobile.substring(0, 10);
			try {
				// For example, server "1500000300" and phone "1500000000" store a diff of 300. A
				// non-numeric server value throws here, so in that case neither the diff nor the
				// notification happens.
				int timestampDifference = Integer.valueOf(timestampServer)
						- Integer.valueOf(timestampMobile);
				pre.edit()
						.putInt("timestamp_diff", timestampDifference)
						.commit();
				Log.i("log", "timestamp >>>" + timestampServer
						+ ", timestamp_diff >>>" + timestampDifference);
				
				showUpdateLogNoticifation();
			} catch (Exception e) {

			}

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			// Records the local time of the last successful update as month/day hour:minute, with
			// no leading zero on month or day.
			SimpleDateFormat dateFormat = new SimpleDateFormat("M/d HH:mm", Locale.CHINESE);
			pre.edit().putString("update", dateFormat.format(date)).commit();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Mirrors getUpdate for removals, with its own "timestamp_delete" key so deletions and updates
	 * advance separately. It does not touch onsite, the version keys or the update log.
	 */
	public boolean getDeleted(String versionInfo, String updateUrl,
			int countTable) {
		boolean success = true;
		String url = pre.getString("server", "") + updateUrl
				+ pre.getString("token", "") + "&timestamp="
				+ pre.getString("timestamp_delete", "1000000000") + "&vi="
				+ versionInfo+"_"+vm + "&l=" + language;
		String[] info = downDB("deleted", url, getUpdate);

		if (info != null && info.length > 0) {
			db.beginTransaction();

			for (int i = 0; i < countTable; i++) {
				Log.i("log", "table >>>" + getUpdate[i]);
				if (!dealInfo(info[i], i, list.get(i), true)) {
					// roll back the open transaction
					db.endTransaction();
					success = false;
					return success;
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			String timestampServer = info[getUpdate.length - 2];
			pre.edit().putString("timestamp_delete", timestampServer).commit();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Each element of the JSON array is one row, and its fields are read by the names in strs.
	 * Returns false only when info is not valid JSON, which getUpdate and getDeleted treat as a
	 * failure of the whole sync.
	 */
	public Boolean dealInfo(String info, int count, String[] strs,
			boolean deleted) {
		int updatedRecords = 0;

		Boolean operationSuccess = true;
		try {
			Log.i(TAG, "deal info:" + info);
			JSONArray json = new JSONArray(info);
			// Reused for every row. Each slot is overwritten before the row is written, so no
			// value carries over from the previous row.
			String[] infoOne = new String[strs.length];
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonOne = (JSONObject) json.opt(i);
				for (int j = 0; j < strs.length; j++) {
					try {
						infoOne[j] = jsonOne.getString(strs[j]);
					} catch (Exception e) {
						// A missing field, or one whose text is "null", becomes a single space,
						// which SQLite keeps as text even in INT columns.
						infoOne[j] = " ";
					}
					if (infoOne[j].equalsIgnoreCase("null")
							|| infoOne[j] == null) {
						infoOne[j] = " ";
					}
				}

				// Deletion matches on the first column name alone, so every local row with that
				// value is removed, whatever the rest of a composite key holds.
				if (!deleted) {
					updateSQL(count, strs, infoOne);
					// Counts rows of this table only, so the place or message count ends up equal
					// to the size of that table's array.
					updatedRecords++;
					if(getUpdate[count].equals("place"))
						myLog.setPlaceCount(updatedRecords);
					if(getUpdate[count].equals("message"))
						myLog.setMessageCount(updatedRecords);
				} else
					db.delete(getUpdate[count], strs[0] + "=?",
							new String[] { infoOne[0] });
			}
		} catch (JSONException e) {
			operationSuccess = false;
			e.printStackTrace();
		}
		
		return operationSuccess;

	}

	/**
	 * Pairs strs[i] with values[i] by index, so both arrays must be in the same order. replace
	 * works as INSERT OR REPLACE, so a row that hits an existing key or unique value takes that
	 * row's place.
	 */
	public void updateSQL(int count, String[] strs, String[] values) {

		ContentValues cv = new ContentValues();
		for (int i = 0; i < values.length; i++) {
			cv.put(strs[i], values[i]);
		}
		db.replace(getUpdate[count], null, cv);
		cv.clear();
	}

	/**
	 * Returns an array aligned with strs, or null when the client returns null or any key is
	 * missing from the JSON object.
	 */
	private String[] downDB(String method, String url, String[] strs) {
		String info = "";
		Log.i("log", method + " downloading......");
		Log.i("log", method + "_url>>>" + url);
		String[] values = new String[strs.length];
		info = httpClient.GetResponse(url, cxt, method);

		if (info == null) {
			values = null;
		} else {

			try {
				JSONObject json = new JSONObject(info);
				for (int i = 0; i < values.length; i++) {
					// getString turns a nested array into its JSON text, which is how each table's
					// rows reach dealInfo as a string.
					values[i] = json.getString(strs[i]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				values = null;
			}
		}
		return values;
	}

	@SuppressLint("NewApi")
	public static void downImageFile(String url, String fileName, String path,
			MyHttpClient httpClient) throws Exception {

		// permitAll lifts StrictMode's checks for this thread, so the network read and file write
		// below are allowed even on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		HttpResponse httpResponse = httpClient.GetInputStream(url);
		InputStream is = httpResponse.getEntity().getContent();
		File pathFile = new File(path);
		// Creates any missing directories of path before the file is opened.
		pathFile.mkdirs();
		File storageFile = new File(path, fileName);
		// "rws" writes content and metadata to storage synchronously on every write. seek(0)
		// starts writing at the beginning of the file. A download that breaks off removes the
		// file, so callers that check exists() do not take the part for the whole file.
		RandomAccessFile out = new RandomAccessFile(storageFile, "rws");
		// Each read fills at most 10 KB.
		byte[] buffer = new byte[1024 * 10];

		out.seek(0);
		int readLength = 0;
		try {
			while ((readLength = is.read(buffer)) != -1) {
				out.write(buffer, 0, readLength);
			}
		} catch (Exception e) {
			out.close();
			storageFile.delete();
			throw e;
		}
		is.close();
		out.close();
	}

public void showUpdateLogNoticifation()
{
	Log.i(TAG,UpdateLog.getInstance().toChineseString());
	// getUpdate calls this after zeroing and refilling the place and message counts on this same
	// instance.
	int t=UpdateLog.getInstance().getTotalCount();
	//if not any update for place and message, no need to show notification
	if(t>0)
	NotificationTool.showUpdateLogNotification(UpdateLog.getInstance(),cxt,
			R.drawable.ic_launcher, UpdateLogActivity.class);
}
}
