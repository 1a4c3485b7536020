/*
 * Sends one feedback entry to the server and then closes the calling screen. doInBackground wraps
 * placeid, created and message in a one-element JSON array and posts it through
 * MyHttpClient.uploadStatue under "submitfeedback". A result of "0" counts as success; any other
 * result stores the entry in the local feedback table. onCancelled dismisses the dialog and
 * finishes cxt, so cxt must be an Activity.
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskUpload extends AsyncTask<Object, Object, Object> {

	private CustomProgressDialog prgBar;
	private Context cxt;
	private int placeid;
	private String created, token, server, message;
	private SQLiteDatabase db;

	public AsyncTaskUpload(Context cxt, SQLiteDatabase db,int placeid, String message, String created, String token, String server, CustomProgressDialog prgBar) {
		this.cxt = cxt;
		this.placeid = placeid;
		this.message = message;
		this.created = created;
		this.token = token;
		this.server = server;
		this.prgBar = prgBar;
		this.db = db;
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		// Dismisses only a dialog that is showing, since onPostExecute reaches this method too.
		if (prgBar != null && prgBar.isShowing()) {
			prgBar.dismiss();
		}
		exit();
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		publishProgress();
		// The result is the status string that uploadStatue returned.
		if (result.equals("0")) {
			Toast.makeText(cxt, cxt.getResources().getString(R.string.toast_upload_success), Toast.LENGTH_SHORT).show();
		} else {
			// keep the feedback locally when the upload failed
			ContentValues cv = new ContentValues();
			// The stored columns mirror the JSON fields, so a failed entry is kept with the same
			// placeid, message and created.
			cv.put("placeid", placeid);
			cv.put("feedback", message);
			cv.put("created", created);
			db.insert("feedback", "", cv);
			Toast.makeText(cxt, cxt.getResources().getString(R.string.toast_upload_fail), Toast.LENGTH_SHORT).show();
		}
		// Runs after both branches, closing the dialog and finishing the activity.
		onCancelled();
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// A dialog passed to the constructor is not shown here. Only one created on this line is
		// shown.
		if (prgBar == null) {
			prgBar = CustomProgressDialog.createDialog(cxt);
			prgBar.show();
		}
	}

	@Override
	public void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@Override
	public Object doInBackground(Object... params) {
		return setJsonArray();
	}

	private String setJsonArray() {
		JSONObject obj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			obj.put("placeid", placeid);
			obj.put("created", created);
			obj.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(obj);
		MyHttpClient httpConnect = new MyHttpClient();
		return httpConnect.uploadStatue(server, jsonArray, token, "submitfeedback");
	}

	private void exit() {
		((Activity) cxt).finish();
		((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
