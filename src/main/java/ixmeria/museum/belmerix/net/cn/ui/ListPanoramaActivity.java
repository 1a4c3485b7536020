/*
 * Lists the panoramas whose place has the parentid received in the launching intent, then opens
 * the chosen one in PanoramaActivity. onCreate runs in a fixed order: initParams reads the extras
 * and the stored token and server, getDB fills the parallel lists arrIcon, arrId and arrTitle from
 * one query, and initUI builds the adapter over those lists. Only then is AsyncTaskPic handed that
 * adapter to load thumbnails. A tapped row whose image is not yet cached goes through
 * BelmerixAsyncTask, which downloads the full image before the viewer starts.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ixmeria.museum.belmerix.net.cn.AsyncTaskPic;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.adapter.ListPanoramaAdapter;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;

public class ListPanoramaActivity extends UIActivity {
	private int pos;
	private String titleStr, parentid, image, token, server;
	private Bitmap bitmap;
	private ListPanoramaAdapter myAdapter;
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private ArrayList<String> arrIcon = new ArrayList<String>();
	private ArrayList<String> arrId = new ArrayList<String>();
	private TextView title;
	private ListView listView;
	private AsyncTaskPic asyncTaskPic;
	private ProgressDialog dialog; // 背景加载图
	private CustomProgressDialog prgBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_panorama);

		// parentid must be read before getDB, because it binds the query's only parameter.
		initParams();

		getDB();

		// getDB must run before this, since the adapter is created over the lists it fills.
		// myAdapter must also exist before setParams below receives it.
		initUI();

		asyncTaskPic = new AsyncTaskPic();
		
		// The thumbnail loader gets the same arrIcon list the adapter shows, with the thumbnail
		// endpoint path, whereas full images use getimagefile in BelmerixAsyncTask.
		asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrIcon, false, null, "/tess/api/ips.php?getimageth=");
		
		asyncTaskPic.execute();
		
	}

	private void initParams() {
		intent = getIntent();

		parentid = intent.getStringExtra("parentid");

		titleStr = intent.getStringExtra("title");

		token = pre.getString("token", "");
		server = pre.getString("server", "");

	}

	private void getDB() {
		String sql = "select panoramaid, imageid_equirect, panorama.title, panorama.title_eng from panorama "
				+ "join place on place.placeid = panorama.placeid where place.parentid = ?"
				+ " order by panoramaid asc";
		
		// Rows come back ordered by panoramaid, and each row appends to all three lists at once,
		// so index i in arrIcon, arrId and arrTitle describes the same panorama. With no matching
		// rows the lists stay empty and the list view shows nothing.
		c = db.rawQuery(sql, new String[] { parentid });
		count = c.getCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				arrIcon.add(c.getString(c.getColumnIndex("imageid_equirect")));
				arrId.add(c.getString(c.getColumnIndex("panoramaid")));

				// Chinese mode reads both title columns through getSqlName; any other language
				// reads only title_eng.
				if (language.equals("chn")) {
					arrTitle.add(GetSqlStr.getSqlName(c, "title", "title_eng"));
				} else {
					arrTitle.add(GetSqlStr.getSqlNameEn(c, "title_eng"));
				}

			}
		}
	}

	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, titleStr, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);

		initList();
	}

	private void initList() {
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(myAdapter = new ListPanoramaAdapter(cxt, arrIcon, arrTitle, bmCache, setSize));

		listView.setSelector(R.drawable.selector);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position matches arrIcon because the adapter was built over
				// that list.
				pos = position;
				image = arrIcon.get(pos);

				if (bmCache.checkPicExist(cxt, image)) {
					// The activity's own launching intent is reused, so the parentid and title
					// extras it already carries travel along with imageid.
					intent.putExtra("imageid", image);
					intent.setClass(cxt, PanoramaActivity.class);
					cxt.startActivity(intent);

				} else {
					// image not cached yet: download it first
					BelmerixAsyncTask task = new BelmerixAsyncTask();
					task.execute();
				}

			}
		});
	}

	/**
	 * Runs one download for the image selected in the enclosing activity. doInBackground returns
	 * "0" on success and "-1" otherwise, and onPostExecute turns that into either launching
	 * PanoramaActivity or a failure toast.
	 */
	private final class BelmerixAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result.equals("0")) {
				intent.putExtra("imageid", image);
				intent.setClass(cxt, PanoramaActivity.class);
				cxt.startActivity(intent);
			} else {
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_LONG).show();
			}
			// Calling onCancelled here reuses its stopProgressDialog step to close the dialog
			// opened in onPreExecute.
			onCancelled();
		}

		@Override
		public void onPreExecute() {
			startProgressDialog();
			super.onPreExecute();
		}

		@Override
		public void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}

		private void startProgressDialog() {
			// The dialog is kept in the activity field, so it is created and shown only while
			// prgBar is null.
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			}
		}

		private void stopProgressDialog() {
			if (prgBar != null && prgBar.isShowing()) {
				prgBar.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			// "-1" stays the result unless the download below completes without an exception.
			String result = "-1";

			httpClient = new MyHttpClient();

			if (!bmCache.checkPicExist(cxt, image)) {

				// The stored token is appended to the request URL, while the log line below prints
				// the URL without it.
				String url = server + "/tess/api/ips.php?getimagefile=" + image + "&token=" + token;

				System.out.println(server + "/tess/api/ips.php?getimagefile=" + image);

				// Any exception from the download is caught and reported as "-1", which
				// onPostExecute shows as the failure toast.
				try {
					DownloadDB.downImageFile(url, image, "/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);
					publishProgress(0);
					result = "0";
				} catch (Exception e) {
					e.printStackTrace();
					result = "-1";
				}
			}

			return result;
		}
	}
}
