/*
 * Fetches each named image the cache lacks into the app's fixed cache directory on a background
 * thread, then optionally opens an activity. setParams must run before execute, because every
 * callback reads what it stores. A name is skipped when BitmapCache.checkPicExist already finds
 * its file, and after each successful download the adapter, if present, is told to refresh. At the
 * end the dialog is dismissed and, when an intent was given, every name is checked again with
 * ".png", and either the activity starts or a download-failed dialog appears.
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;

public class AsyncTaskPic extends AsyncTask<Object, Object, Object> {

	private CustomProgressDialog prgBar;
	private Context cxt;
	private BaseAdapter adapter;
	private BitmapCache bmCache;
	private SharedPreferences pre;
	private MyHttpClient httpClient;

	private ArrayList<String> arrIcon = new ArrayList<String>();
	private String token;
	private String server;
	private int count, sum;
	private boolean dialog;
	private Intent intent;
	private String URL;
	private String urlSuffix;
	private String fileSuffix;

	public void setParams(Context cxt, SharedPreferences pre, BaseAdapter adapter, BitmapCache bmCache,
			ArrayList<String> arrIcon, boolean dialog, Intent intent, String URL) {
		this.pre = pre;
		this.adapter = adapter;
		this.bmCache = bmCache;
		this.cxt = cxt;
		this.arrIcon = arrIcon;
		this.dialog = dialog;
		this.intent = intent;
		this.URL = URL;
		// With an intent, files are saved as "<name>.png" and the URL gets no suffix. Without one,
		// "s" is appended to both, so "5" is fetched as "5s" and stored as "5s".
		if (intent != null) {
			urlSuffix = "";
			this.fileSuffix = ".png";
		} else {
			urlSuffix = "s";
			this.fileSuffix = "s";
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Reuses the cancel path to close the progress dialog after a normal finish.
		onCancelled();
		if (intent != null) {
			sum = 0;
			count = arrIcon.size();
			for (int i = 0; i < count; i++) {
				if(bmCache.checkPicExist(cxt, arrIcon.get(i) + ".png")){
					sum++;
				}
			}
			// Every file must be present. For example, 3 names with only 2 found shows the failure
			// dialog.
			if (sum == count) {
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				MyDialog.dialogSimple(cxt, cxt.getResources().getString(R.string.toast_down_fail), false, false, null)
						.show();
			}
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (dialog) {
			if (prgBar == null) {
				// Keeps an existing dialog and creates one only when none is held.
				prgBar = CustomProgressDialog.createDialog(cxt);
			}
			prgBar.show();
		}
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		if (prgBar != null) {
			prgBar.dismiss();
			prgBar = null;
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		httpClient = new MyHttpClient();
		server = pre.getString("server", "");
		token = pre.getString("token", "");
		for (int i = 0; i < arrIcon.size(); i++) {
			if (!bmCache.checkPicExist(cxt, arrIcon.get(i) + fileSuffix)) {
				// The token is appended as "&token=" after the name and suffix, and it is left out
				// of the printed line.
				String urlStr = server + URL + arrIcon.get(i) + urlSuffix + "&token=" + token;
				System.out.println(server + URL + arrIcon.get(i) + urlSuffix);
				try {
					DownloadDB.downImageFile(urlStr,arrIcon.get(i) +fileSuffix , "/data/data/ixmeria.museum.belmerix.net.cn/cache/",httpClient);
					// Published only after a download returns without an exception. A failed name
					// is printed and skipped.
					publishProgress(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
