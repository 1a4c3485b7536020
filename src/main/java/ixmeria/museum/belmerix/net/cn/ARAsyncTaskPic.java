/*
 * Downloads a list of named images in the background into CreateARFile.ARPath, skipping any name
 * that BitmapCache.checkARPicExist already finds, and can open an activity once all of them are on
 * disk. setParams must be called before execute, because every callback reads the fields it sets.
 * Each successful download publishes progress so the adapter, if one was given, redraws. When the
 * work ends, the dialog is dismissed and, if an intent was given, the images are checked again
 * before the activity starts.
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import cn.net.belmerix.ar.CreateARFile;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;

public class ARAsyncTaskPic extends AsyncTask<Object, Object, Object> {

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
		// The intent decides the naming. With an intent, name "12" is fetched as
		// server+URL+"12"+"&token=…" and saved as "12.png". Without one, both the URL and the file
		// get "s", giving "12s".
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
		// Called directly so the progress dialog is dismissed on normal completion too.
		onCancelled();
		if (intent != null) {
			sum = 0;
			count = arrIcon.size();
			for (int i = 0; i < count; i++) {
				if(bmCache.checkARPicExist(cxt, arrIcon.get(i) + ".png")){
					sum++;
				}
			}
			// Starts the activity only if every name passed the check. An empty list gives 0 == 0,
			// so it starts at once.
			if (sum == count) {
				// cxt must be an Activity here, since the next line casts it to set the fade
				// transition.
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
		// Missing preferences become empty strings, so the URL then begins with URL itself.
		server = pre.getString("server", "");
		token = pre.getString("token", "");
		for (int i = 0; i < arrIcon.size(); i++) {
			if (!bmCache.checkARPicExist(cxt, arrIcon.get(i) + fileSuffix)) {
				String urlStr = server + URL + arrIcon.get(i) + urlSuffix + "&token=" + token;
				System.out.println(server + URL + arrIcon.get(i) + urlSuffix);
				try {
					DownloadDB.downImageFile(urlStr,arrIcon.get(i) +fileSuffix , CreateARFile.ARPath,httpClient);
					// Reached only when the download returned without throwing. A failure is
					// printed, the loop moves on, and the check in onPostExecute catches it.
					publishProgress(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
