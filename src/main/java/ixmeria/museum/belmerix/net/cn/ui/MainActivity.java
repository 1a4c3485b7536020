/*
 * Drives the app's start-up screen: a loading spinner and a fade-in, then a licence prompt, then a
 * background sync with the server, and finally a hand-off to HomeActivity or an update prompt.
 * onCreate sets up the spinner, and onStart builds the server list and a fresh MyAsyncTask, then
 * starts the fade-in. When the fade-in ends, Eula shows the licence if this version has not
 * accepted it, and runs MyAsyncTask either at once or after acceptance. MyAsyncTask registers,
 * logs in and downloads table updates using fields such as db, pre and cxt that this class does
 * not declare. Its result decides between the network dialog, an update dialog posted through
 * handler, or startIntent.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.ReadTxtFile;
import ixmeria.museum.belmerix.net.cn.VersionCompare;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash and sync activity; a task it starts in the background reads its table column lists,
 * server list and downloadDB fields.
 */
public class MainActivity extends UIActivity {
	/**
	 * Copied from downloadDB.onsite after a successful sync, then passed to HomeActivity as the
	 * "onsite" extra.
	 */
	private boolean onsite;
	private final String TAG = "MainActivity";
	/**
	 * Cleared in onPause and only written to the log in startIntent.
	 */
	private boolean boolIntent = true;
	private ArrayList<String> arrServer = new ArrayList<String>();
	private String[] registerStrs = {"user", "pass"};
	private String[] getTokenStrs = {"token"};
	/**
	 * Column-name lists, one per synchronized table; addList receives them in the same order as
	 * the first 17 entries of getUpdate.
	 */
	private String[] compass = {"compassid", "title", "degree", "degreerange", "horizon", "horizonrange", "hostplaceid",
			"targetplaceid", "showimageid"};
	private String[] ar = {"arid", "title", "hostplaceid", "targetplaceid", "tagimageid1", "tagimageid2", "tagimageid3",
			"tagimageid4", "showimageid", "treasure"};
	private String[] dialer = {"dialerid", "number", "title", "hostplaceid", "file_path"};
	private String[] file = {"fileid", "placeid", "title", "file_type", "parameter"};
	private String[] hotline = {"hotlineid", "name", "phone1", "phone2", "email", "address", "website",
			"lat", "lon"};
	private String[] map = {"mapid", "floorname", "buildingname", "map_imageid", "angle", "floor", "width",
			"height"};
	private String[] message = {"messageid", "messagetype", "title", "message", "announce"};
	private String[] place = {"placeid", "parentid", "placetypeid", "title", "subtitle", "description",
			"description2", "icon_imageid", "imageid1", "imageid2", "provider", "simple_page", "mapid", "x", "y", "r",
			"sequence"};
	private String[] placedb = {"placeid", "apid", "m", "sd"};
	private String[] placetype = {"placetypeid", "placetype", "mapicon_imageid"};
	private String[] question = {"questionid", "placeid", "sequence", "question", "type", "reply", "reply1", "reply2",
			"reply3", "reply4", "reply5", "reply6", "reply7", "reply8"};
	private String[] tour = {"tourid", "title", "description", "imageid"};
	private String[] tourstop = {"tourstopid", "tourid", "placeid", "sequence"};
	private String[] translation = {"id", "original", "english", "chinese", "hungarian"};
	private String[] panorama = {"panoramaid", "placeid", "title", "title_eng", "imageid_equirect"};
	private String[] server = {"serverid", "servername", "hostname", "port", "ssl", "priority"};
	private String[] beacon = {"beaconid", "uuid", "placeid", "dbcorrection", "major", "minor", "mapid", "x", "y", "r"};
	private String newestVersion;
	private String mandatoryVersion;
	/**
	 * 23 keys: 17 table names followed by 6 metadata keys, so getUpdate.length - 6 is 17, the
	 * number of tables.
	 */
	private String[] getUpdate = {"compass", "ar", "dialer", "file", "hotline", "map", "message", "place", "placedb",
			"placetype", "question", "tour", "tourstop", "translation", "panorama", "server", "beacon",
			"newestversion", "mandatoryversion", "count", "onsite", "timestamp", "total_count"};
	/**
	 * Asset names copied into the cache directory when missing, after a successful update.
	 */
	private String[] files =
		{"27", "37", "41", "51", "55", "63", "64", "191"};
	/**
	 * Further asset names copied the same way as files.
	 */
	private String[] phones =
		{"1340787884_5Ak.mp3", "1340787950_VAQ.mp3", "1340788009_c0B.mp3", "1340790272_E5B.mp3",
		"1340790434_pk2.mp3", "1340790526_nTL.mp3", "1340790694_40c.mp3", "1340790784_Rl3.mp3"};
	private ImageView img_loading;
	private ImageView img_name;
	private ImageView img_bg;
	private MyAsyncTask myAsyncTask;
	private boolean signSettingWifi;
	private boolean signWifi;
	private MyHttpClient httpClient;
	private DownloadDB downloadDB;
	/**
	 * Collects every dialer file_path read by FileAsyncTask; it is a field, so repeated runs
	 * append to it.
	 */
	private ArrayList<String> arrFPath = new ArrayList<String>();
	private LinearLayout ll_loading;
	/**
	 * Set after the first accept click, so that a second tap cannot execute the same AsyncTask
	 * again, which would throw IllegalStateException.
	 */
	private boolean eluaClicked = false;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is only logged later; leaving the screen does not stop the running sync.
		boolIntent = false;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run before the UI is used, because Conf.canExit is read elsewhere to decide whether
		// the app may close.
		resetCanExit();
		initUI();
	}

	private void resetCanExit() {
		Boolean isLauncher = getMetaDataValue("isLauncher", false);
		// A launcher build (isLauncher true) may not exit; a missing key throws instead of
		// defaulting.
		Conf.canExit = !isLauncher;
	}

	/**
	 * Returns the same result as the one-argument form.
	 */
	private Boolean getMetaDataValue(String name, boolean b) {
		return getMetaDataValue(name);
	}

	/**
	 * Reads a manifest meta-data entry as a boolean, throwing RuntimeException when the package or
	 * the key cannot be found.
	 */
	private boolean getMetaDataValue(String name) {
		Object value = null;
		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"Could not read the name in the manifest file.", e);
		}
		if (value == null) {
			throw new RuntimeException("The name '" + name
					+ "' is not defined in the manifest file's meta data.");
		}
		// parseBoolean gives true only for the text "true" in any case; any other value, such as
		// "yes", gives false.
		return Boolean.parseBoolean(value.toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the server list and the task are rebuilt each time the activity
		// becomes visible again.
		initParams();
		initAnim();
	}

	/**
	 * Resets the Wi-Fi flags, makes sure the cache directory exists, fills arrServer, and creates
	 * a new MyAsyncTask, since one AsyncTask instance can execute only once.
	 */
	private void initParams() {
		signSettingWifi = false;
		signWifi = false;
		
		// cache路径
		fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/");
		if (!fPath.exists()) {
			fPath.mkdirs();
		}

		// 线上服务器
		String server = System.getProperty("tess.server", "https://203.0.113.50");
		arrServer.add(server);

		// 线下服务器
		c = db.rawQuery(
				"select hostname from server where hostname != '" + server.substring(8, server.length()) + "'"
				, null);
		count = c.getCount();

		String str;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				str = c.getString(c.getColumnIndex("hostname"));
				if (str.startsWith("https://")) {
					arrServer.add(str);
				}else {
					arrServer.add("https://" + str);
				}
			}
		}

		System.out.println(arrServer);

		// 异步线程
		myAsyncTask = new MyAsyncTask();
	}

	/**
	 * 初始化动画
	 */
	private void initAnim() {
		// The name and house images fade in together; the licence flow starts only after the fade
		// ends.
		img_name = setImg(R.id.img_name, R.drawable.main_name, 481, 208,
				Conf.LINEAR_LAYOUT, 0, 60, 0, 0);
		img_bg = setImg(R.id.img_home,
							R.drawable.home_house,
							LinearLayout.LayoutParams.FILL_PARENT,
							345,
							Conf.LINEAR_LAYOUT);

		// Opacity goes from 0.1 to 0.8 over 1500 ms, and setFillAfter keeps the images at 0.8
		// afterwards instead of jumping back.
		AlphaAnimation animation = new AlphaAnimation(0.1f, 0.8f);
		animation.setFillAfter(true);
		animation.setDuration(1500);
		img_name.startAnimation(animation);
		img_bg.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// The sync begins from Eula.show, so nothing contacts the network until this fade
				// has finished.
				new Eula(cxt).show();
			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}
		});
	}

	private void initUI() {
		// The loading layout and rotation are prepared here but become visible only in
		// MyAsyncTask.onPreExecute.
		ll_loading = (LinearLayout) this.findViewById(R.id.ll_loading);
		initRotateAnim();
		img_loading = setImg(R.id.img_loading,
				R.drawable.loading2, 100, 100, Conf.LINEAR_LAYOUT);
	}

	/**
	 * upload information
	 */
	private void upload(String table, String index1, String index2,
			String index3, String sign) {
		// Sends every row of a local table to the server, one row per request, and deletes each
		// row whose response is "0". The first three column names give the JSON keys, and sign
		// selects the server action.
		String placeid;
		String feedback;
		String create;
		JSONArray jsonArray;
		JSONObject obj;
		// Called from doInBackground, so these blocking HTTP calls run off the main thread.
		Cursor cursor = db.rawQuery("select * from " + table, null);
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);

			placeid = cursor.getString(cursor.getColumnIndex(index1));
			feedback = cursor.getString(cursor.getColumnIndex(index2));
			create = cursor.getString(cursor.getColumnIndex(index3));

			// Each row is sent as a one-element JSON array, e.g.
			// [{"placeid":..,"message":..,"created":..}] for feedback.
			jsonArray = new JSONArray();
			obj = new JSONObject();
			try {
				obj.put(index1, placeid);
				// the server reads a feedback text as "message", as the upload tasks send it
				obj.put(index2.equals("feedback") ? "message" : index2, feedback);
				obj.put(index3, create);
				// Question replies also carry their questionid; here index2 is "correct" and keeps
				// that name as the key.
				if (table.equals("upload_question"))
					obj.put("questionid", cursor.getString(cursor.getColumnIndex("questionid")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonArray.put(obj);

			MyHttpClient myHttpClient = new MyHttpClient();
			// a row that the server took is not sent again
			if (myHttpClient
					.uploadStatue(pre.getString("server", ""), jsonArray, pre
							.getString("token", ""), sign).equals("0"))
				db.delete(table, cursor.getColumnName(0) + "=?", new String[] { cursor.getString(0) });
		}
		cursor.close();
	}

	/**
	 * Opens HomeActivity with the onsite flag and finishes this screen, so Back does not return to
	 * the splash.
	 */
	private void startIntent() {
		Log.i(TAG, "start intent bool:" + boolIntent);
		intent.setClass(cxt, HomeActivity.class);
		intent.putExtra("onsite", onsite);
		startActivity(intent);

		overridePendingTransition();
		finish();
	}

	/**
	 * 用户提示对话框
	 */
	public AlertDialog updateDialog(final Context cxt, String str,
			final boolean finish, boolean btn_cancel, final boolean myIntent,
			int cancel, String vi) {
		// Builds the update prompt without showing it; the caller calls show(). A true finish
		// closes the app on the negative button, while myIntent continues to HomeActivity instead.
		// vi is appended to the message after " v".
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getText(R.string.dialog_download_msg));
		// Not cancelable, so the user must pick a button and the activity cannot be left waiting.
		builder.setMessage(str + " v" + vi);
		builder.setPositiveButton(getText(R.string.dialog_upload),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 下载方式
						String[] item = {
								getResources().getString(
										R.string.dialog_download_store),
								getResources().getString(
										R.string.dialog_download_direct) };
						new AlertDialog.Builder(cxt)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.dialog_download_method)
								.setSingleChoiceItems(item, -1,
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {
												// 0:应用市场升级，1:直接下载升级
												if (whichButton == 0) {
													Uri uri;
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													if (pre.getString("brand",
															"").equals(
															"samsung")) {
														intent.setData(Uri
																		.parse("samsungapps://ProductDetail/"
																				+ getPackageName()
																				+ "/"));
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TOP);
													} else {
														intent.setData(Uri
																.parse("market://details?id="
																		+ getPackageName()));
													}

													// If no activity can handle the store intent, the
													// web store page is opened instead.
													try {
														((Activity) cxt)
																.startActivity(Intent
																		.createChooser(
																				intent,
																				cxt.getString(R.string.dialog_download_method)));
													} catch (Exception e) {
														uri = Uri
																.parse("https://market.android.com/details?id="
																		+ getPackageName());

														Intent it = new Intent(
																Intent.ACTION_VIEW,
																uri);
														startActivity(it);
													}
												} else if (whichButton == 1) {
													// Direct download builds its URL from the saved
													// server and the installed version info joined with
													// downloadDB.vm.
													Uri uri = Uri
															.parse(pre.getString(
																			"server",
																			"")
																	.replace(
																			"s",
																			"")
																	+ "/tess/ips.php?getversion="
																	+ "oVSYy9Lb&vi="
																	+ downloadDB.versionInfo
																	+ "_"
																	+ downloadDB.vm);
													Intent intent = new Intent(
															Intent.ACTION_VIEW,
															uri);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
															| Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												}

												// The activity closes after either download choice,
												// so the old version is not used while updating.
												finish();
												overridePendingTransition();
												dialog.dismiss();
											}
										}).create().show();
							}
						});

		if (btn_cancel) {
			builder.setNegativeButton(getText(cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// For a mandatory update (finish true), cancelling exits; for an
							// optional one, it continues to HomeActivity.
							if (finish) {
								finish();
								overridePendingTransition();
							} else if (myIntent) {
								startIntent();
							}
						}
					});
		}

		return builder.create();
	}

	/**
	 * 网络提示对话框
	 */
	public AlertDialog myDialog() {
		// Shown when the sync fails, offering Wi-Fi settings or cancel.
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getString(R.string.dialog_prompt));
		// Which message appears depends on signSettingWifi, which initParams resets to false.
		if (!signSettingWifi) {
			builder.setMessage(R.string.dialog_downlaod_fail2);
		} else {
			builder.setMessage(R.string.dialog_setting_network);
		}
		builder.setPositiveButton(getString(R.string.setting),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Request code 0; signWifi records that the user went to Wi-Fi settings.
						startActivityForResult(new Intent(
								Settings.ACTION_WIFI_SETTINGS), 0);
						signWifi = true;
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A saved timestamp means local data already exists, so HomeActivity can
						// open with it before this screen closes.
						if (!pre.getString("timestamp", "").equals("")) {
							// 后续
							intent.setClass(cxt, HomeActivity.class);
							intent.putExtra("onsite", onsite);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);													
							startActivity(intent);
						}

						// 退出程序
						finish();
						overridePendingTransition();
					}
				});

		return builder.create();
	}

	/**
	 * 异步线程
	 */
	private final class MyAsyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Runs on the main thread with doInBackground's Boolean result.
		 */
		@Override
		public void onPostExecute(Object b) {
			super.onPostExecute(b);

			if ((Boolean) b) {
				Log.i("log", "download success");

				newestVersion = pre.getString("versionNew", "");
				mandatoryVersion = pre.getString("versionMandatory", "");

				// The mandatory check comes first, so a version that needs both updates gets the
				// forced dialog (message 0), not the optional one (message 1).
				if (VersionCompare.getState(downloadDB.versionInfo, mandatoryVersion)) {
					Log.i(TAG, "mandatoryVersion");
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} else if (VersionCompare.getState(downloadDB.versionInfo, newestVersion)) {
					Log.i(TAG, "newestVersion");
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else
					startIntent();
			} else {
				// Any failure in the chain (registration, token, update) ends here with the
				// network dialog.
				myDialog().show();
			}

			onCancelled();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// rotateAnim is set up by initRotateAnim in initUI; without it the loading layout
			// stays hidden.
			if (null != rotateAnim) {
				ll_loading.setVisibility(View.VISIBLE);
				img_loading.setAnimation(rotateAnim);
				rotateAnim.start();
			}		
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Boolean b;

			httpClient = new MyHttpClient();
			downloadDB = new DownloadDB(cxt, pre, getUpdate, httpClient, db,
					language);

			// Table order here must match the first 17 entries of getUpdate.
			downloadDB.addList(compass, ar, dialer, file, hotline, map, message,
					place, placedb, placetype, question, tour, tourstop,
					translation, panorama, server, beacon);
			
			// Registering also removes the ar_game.xml cache, so a new user does not see a
			// previous user's game state.
			if (pre.getString("user", "").equals("")) {
				downloadDB.register(arrServer, "/tess/api/register.php?",
						registerStrs);
				
				// 删除ar_game.xml缓存
				File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/ar_game.xml");
				if(fPath.exists()){
					fPath.delete();
				}
			}

			// Still empty after register means registration failed.
			if (pre.getString("user", "").equals(""))
				b = false;
			else {
				if (downloadDB.getToken("/tess/api/login-ips.php?",
						getTokenStrs, arrServer) == false)
					b = false;
				else {
					// Passes 17, the number of table keys, so the six metadata keys are left out.
					if (downloadDB.getUpdate(downloadDB.versionInfo,
							"/tess/api/ips.php?getupdate&token=", getUpdate.length - 6) == false)
						b = false;
					else {
						// 拷贝尚未存在的资源数据
						AssetManager am = cxt.getAssets();
						InputStream is = null;
						String str;
						// Existing cache files are never overwritten; only missing ones are copied
						// in 8192-byte chunks.
						int count = files.length;
						for (int i = 0; i < count; i++) {
							str = "/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ files[i];
							File targetCacheFile = new File(str);
							if (!targetCacheFile.exists()) {
								try {
									is = am.open(files[i]);
									FileOutputStream out = new FileOutputStream(str);
									byte[] buffer = new byte[8192];
									int read = 0;
									// read returns -1 at end of stream, which ends the loop.
									while ((read = is.read(buffer)) > 0) {
										out.write(buffer, 0, read);
									}
									out.close();
									is.close();
								} catch (IOException e) {
									Log.e("tag", e.getMessage());
								}
							}
						}

						count = phones.length;
						for (int i = 0; i < count; i++) {
							str = "/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ phones[i];
							File targetCacheFile = new File(str);
							if (!targetCacheFile.exists()) {
								try {
									is = am.open(phones[i]);
									FileOutputStream out = new FileOutputStream(str);
									byte[] buffer = new byte[8192];
									int read = 0;
									while ((read = is.read(buffer)) > 0) {
										out.write(buffer, 0, read);
									}
										
									out.close();
									is.close();
								} catch (IOException e) {
									Log.e("tag", e.getMessage());
								}
							}
						}

						// 异步下载电话文件
						FileAsyncTask fileAsyncTask = new FileAsyncTask();
						// Dialer files download in a separate task; this task goes on without
						// waiting for them.
						fileAsyncTask.execute();
						
						downloadDB.getDeleted(downloadDB.versionInfo,
								"/tess/api/ips.php?getdeleted&token=", getUpdate.length - 6);

						upload("feedback", "placeid", "feedback", "created",
								"submitfeedback");
						upload("upload_question", "reply", "correct", "created",
								"submitreply");

						// Read only after getUpdate, which sets downloadDB.onsite.
						onsite = downloadDB.onsite;
						b = true;
					}
				}
			}

			return b;
		}
	}
	
	/**
	 * True only when name resolves inside the cache directory; e.g. "../x" resolves to the parent
	 * folder and returns false, while "a.mp3" returns true.
	 */
	private boolean isInCacheDir(String name) {
		try {
			File base = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/");
			// The trailing separator stops a sibling such as "cache2" from matching the prefix,
			// and makes a name resolving to the directory itself return false.
			String basePath = base.getCanonicalPath() + File.separator;
			String targetPath = new File(base, name).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads dialer audio files that are not yet in the cache; onPostExecute ignores its
	 * result.
	 */
	private final class FileAsyncTask extends AsyncTask<Object, Object, Object>{
		@Override
		public void onPostExecute(Object b) {
			super.onPostExecute(b);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			MyHttpClient httpClient = new MyHttpClient();

			// Paths come from the dialer table, which MyAsyncTask has just updated.
			Cursor cursor = db.rawQuery("select file_path from dialer", null);
			int count = cursor.getCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					arrFPath.add(cursor.getString(cursor
							.getColumnIndex("file_path")));
				}
			}
			cursor.close();

			// Empty paths and paths that resolve outside the cache directory are skipped.
			for (int i = 0; i < arrFPath.size(); i++) {
				fPath = new File(
						"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
								+ arrFPath.get(i));
				if (!fPath.exists()) {
					// 如果路径为空
					if (arrFPath.get(i).equals("")) {
						continue;
					}

					if (!isInCacheDir(arrFPath.get(i))) {
						continue;
					}

					String str = pre.getString("server", "") + "/tess/upload/"
							+ arrFPath.get(i);
					System.out.println("dialer:" + str);
					try {
						DownloadDB.downImageFile(str, arrFPath.get(i),
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/",
								httpClient);

						this.publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
						// The first failed download stops the loop, so later files wait for the
						// next run.
						return false;
					}
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Licence prompt shown once per app versionCode, then starts the sync.
	 */
	public class Eula {
		private Context cxt;
		private String EULA_PREFIX = "eula_";

		public Eula(Context cxt) {
			this.cxt = cxt;
		}

		/**
		 * Returns null if the package cannot be found.
		 */
		private PackageInfo getPackageInfo() {
			PackageInfo pi = null;
			try {
				pi = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(),
						PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return pi;
		}

		@SuppressWarnings("deprecation")
		public void show() {
			// Get eula version from manifest
			PackageInfo versionInfo = getPackageInfo();
			// The key includes versionCode, e.g. "eula_12", so a new build asks for acceptance
			// again.
			final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
			boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
			if (!hasBeenShown) {
				String title = cxt.getString(R.string.app_name) + " v"
						+ versionInfo.versionName;

				String txtString = "eula.txt";
				// Only the "chn" language uses eula.txt; every other language reads eula_en.txt.
				if (!language.equals("chn")){
					txtString = "eula_en.txt";
				}
				
				String txt = null;
				AssetManager am = cxt.getAssets();
				InputStream is = null;
				try {
					is = am.open(txtString);
				} catch (IOException e) {
					Log.e("tag", e.getMessage());
				}
				
				txt = ReadTxtFile.readTextFile(is);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(cxt).setTitle(title)
						.setMessage(txt).setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialogInterface, int i) {
										// Mark this version as read.
										if (!eluaClicked) {
											myAsyncTask.execute();
											
											SharedPreferences.Editor editor = prefs
													.edit();
											editor.putBoolean(eulaKey, true);
											editor.commit();
											dialogInterface.dismiss();
											eluaClicked = true;
										}
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										// Declining closes the activity without syncing.
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Already accepted for this version, so the sync starts at once.
				myAsyncTask.execute();
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread, so the update dialogs it builds are shown on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Mandatory update: cancelling exits the app.
			case 0:
				updateDialog(
							cxt,
							getResources().getString(R.string.dialog_download_app),
							true,
							true,
							false,
							R.string.dialog_finish,
							mandatoryVersion)
				.show();
				break;
			// Optional update: cancelling continues to HomeActivity.
			case 1:
				updateDialog(cxt,
									getResources().getString(R.string.dialog_download_app2),
									false,
									true,
									true,
									R.string.dialog_upload2,
									newestVersion)
				.show();
				break;
			}
		}
	};
}
