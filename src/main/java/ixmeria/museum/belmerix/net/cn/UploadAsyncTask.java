/*
 * Sends one feedback entry to the server off the UI thread while a progress dialog is shown.
 * onPreExecute shows the dialog. doInBackground wraps placeid, created and message in a one-item
 * JSON array and posts it with MyHttpClient.uploadStatue. onPostExecute dismisses the dialog and,
 * when the reply is not "0", stores the entry in the local feedback table.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * upload comment information
 */
public class UploadAsyncTask extends AsyncTask<Object, Object, Object> {
    private Context cxt;
    private SQLiteDatabase db;
    private CustomProgressDialog prgBar;
    private String message, created, token, urlServer;
    private int placeid;

    public UploadAsyncTask(Context cxt, SQLiteDatabase db, int placeid, String message, String created, SharedPreferences pre) {
        this.cxt = cxt;
        this.db = db;
        this.placeid = placeid;
        this.message = message;
        this.created = created;
        // Server and token are read from the preferences at construction. A missing key yields an
        // empty string, which is passed on as is.
        urlServer = pre.getString("server", "");
        token = pre.getString("token", "");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        // publishProgress goes through onProgressUpdate, which dismisses the progress dialog on
        // the UI thread.
        publishProgress();//tell program:auto dismiss
        // A reply of exactly "0" is treated as accepted. Any other reply keeps the entry locally,
        // with the same placeid, message and created values that were sent.
        if (result.equals("0")) {
            Toast.makeText(cxt,
                    cxt.getResources().getString(R.string.toast_upload_success),
                    Toast.LENGTH_LONG).show();
        } else {
            //save information into local database
            ContentValues values = new ContentValues();
            values.put("placeid", placeid);
            values.put("feedback", message);
            values.put("created", created);
            db.insert("feedback", "", values);
            Toast.makeText(cxt,
                    cxt.getResources().getString(R.string.toast_upload_success),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is created once per task and kept in prgBar, so onProgressUpdate can dismiss
        // it later.
        if (prgBar == null) {
            prgBar = CustomProgressDialog.createDialog(cxt);
            prgBar.show();
        }
    }

    @Override
    public void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (prgBar != null && prgBar.isShowing()) {
            prgBar.dismiss();
        }
    }

    @Override
    public Object doInBackground(Object... params) {
        // This runs on a worker thread. The returned server reply becomes the result passed to
        // onPostExecute.
        return setJsonArray(placeid, created, message, urlServer, token);
    }

    /**
     * send the feedback to the server
     *
     * @return server response
     */
    private String setJsonArray(int placeid, String created, String message, String urlServer, String token) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            obj.put("placeid", placeid);
            obj.put("created", created);
            obj.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is added even if a put failed, so the array always holds exactly one element.
        jsonArray.put(obj);
        MyHttpClient myHttpClient = new MyHttpClient();
        return myHttpClient.uploadStatue(urlServer, jsonArray, token, "submitfeedback");
    }
}
