/*
 * Runs a treasure hunt over the rows of the local ar table marked treasure = 1, showing up to six
 * of them as thumbnails with translated names. Found treasures are greyed and get a hook overlay.
 * The search button opens EasyARActivity for a result, and onActivityResult marks the matched slot
 * as found in the database and shows MyDialog with the number still to find. When none remain, it
 * starts the upload task and moves on to ARGameSuccessActivity. Tapping a thumbnail opens an
 * enlarged image, downloading it first through AsyncTaskPic when it is not cached. The sign flag
 * records whether that enlarged panel is open, and the back key and a tap on the panel both close
 * it.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.belmerix.ar.EasyARActivity;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CreateXML;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.TVOffAnimation;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ARGameActivity extends UIActivity {

	private LinearLayout LL, LLImage;
	/**
	 * Slot views are indexed 0 to 5 and filled by initUI only for the first min(6, treasure count)
	 * indexes. Later entries stay null, which is why setClick checks for null.
	 */
	private LinearLayout[] lls = new LinearLayout[6];
	private FrameLayout[] fls = new FrameLayout[6];
	private ImageView[] ivs = new ImageView[6];
	private ImageView[] ivs2 = new ImageView[6];
	private TextView[] tvs = new TextView[6];
	private LinearLayout.LayoutParams LLLP;
	private TextView txt_bigTitle;
	private ImageView btnSearch, iv;
	private Animation myAnimation;
	int width, height, newWidth, newHeight;
	float scaleWidth, scaleHeight;
	Matrix matrix = new Matrix();
	private ColorMatrix cm;
	private ColorMatrixColorFilter cf;
	private MyDialog md;
	/**
	 * Scratch values for one cursor row in initParams; they are overwritten on each row.
	 */
	private String str_showimg, str_tagimg, imgBig, name, token;
	private MyHttpClient httpConnect;
	public CreateXML xml = new CreateXML();
	private String urlServer;
	/**
	 * True while the enlarged image panel is showing. It is set by a thumbnail tap and cleared by
	 * the back key or a tap on the enlarged image.
	 */
	private boolean sign;
	private CustomProgressDialog prgBar;
	private float w, h;
	/**
	 * Both are computed in onActivityResult before MyDialog is built, and setDisplay reads them.
	 */
	private int remain, txtInfo;

	private int[] llIds = { R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6 };
	private int[] flIds = { R.id.fl1, R.id.fl2, R.id.fl3, R.id.fl4, R.id.fl5, R.id.fl6 };
	private int[] imageIds = { R.id.IB1, R.id.IB2, R.id.IB3, R.id.IB4, R.id.IB5, R.id.IB6 };
	private int[] imageIds2 = { R.id.IV1, R.id.IV2, R.id.IV3, R.id.IV4, R.id.IV5, R.id.IV6 };
	private int[] textIds = { R.id.TV1, R.id.TV2, R.id.TV3, R.id.TV4, R.id.TV5, R.id.TV6 };
	/**
	 * These four lists run in parallel, one entry per treasure row in query order, so index i of
	 * each describes grid slot i.
	 */
	private ArrayList<String> arImageNames = new ArrayList<String>();
	private ArrayList<String> arNames = new ArrayList<String>();
	private ArrayList<String> arSuccessNames = new ArrayList<String>();
	private ArrayList<String> arrImgBig = new ArrayList<String>();

	// 搜索按钮：按下变色，松开后打开AR扫描
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				img = null;
				if (v == btnSearch) {
					img = btnSearch;
				}
				if (img != null) {
					img.setColorFilter(getResources().getColor(R.color.green_33));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// intentClass is cleared here and this listener never sets it, so only the search
				// branch starts an activity.
				intentClass = null;
				intent = new Intent();
				if (img != null) {
					img.setColorFilter(null);
				}
				if (v == btnSearch) {
					// The "ar" preference is set to "game" before the scan screen starts. Request
					// code 0 returns to onActivityResult.
					pre.edit().putString("ar", "game").commit();
					intent.setClass(ARGameActivity.this, EasyARActivity.class);
					startActivityForResult(intent, 0);
					overridePendingTransition();
				}
				if (intentClass != null) {
					intent.setClass(cxt, intentClass);
					startActivity(intent);
					overridePendingTransition();
				}
			}
			// Returning true consumes every touch event, so no click listener on the button fires.
			return true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool;
		// A repeat count of 0 makes a held back key act once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// With the enlarged panel open, back closes it with the same steps as tapping the
			// enlarged image, instead of leaving the screen.
			if (sign) {
				sign = false;
				LLImage.startAnimation(new TVOffAnimation());
				iv.setClickable(false);
				btnSearch.setClickable(true);
				setClick(true);
			} else {
				this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			bool = true;
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ar_game);
		// The daily reset must run before initParams reads the success column, or the grid would
		// show yesterday's found states.
		checkTreasureDate();
		initParams();
		initUI();
	}

	/**
	 * 检查是否为今天的纪念品
	 */
	private void checkTreasureDate() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, hence the +1. The string has no zero padding, so it is
		// only compared for equality and never sorted.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		String dateStr = year + "," + month + "," + day;
		String savedDate = pre.getString("treasureDate", "");
		// Found treasures are reset once per calendar day, on the first onCreate after the stored
		// date changes, before the found states are read. The empty default makes the very first
		// start reset as well.
		if (!savedDate.equals(dateStr)) {
			restoreTreasure();
			pre.edit().putString("treasureDate", dateStr).commit();
		}
	}

	/**
	 * 重置纪念品
	 */
	private void restoreTreasure() {
		// Only treasure rows are reset; other ar rows keep their success value.
		String sql = "update ar set success=0 where treasure=1";
		db.execSQL(sql);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the screen, but createXML writes only when the cache
		// file is absent.
		createXML();
	}

	private void initParams() {
		token = pre.getString("token", "");
		urlServer = pre.getString("server", "");
		// The t1 join on the ar title and the place join are inner joins, so rows without them are
		// dropped. The t2 join is a left join, so a place title without a translation still yields
		// a row, with null ch2 and en2.
		String sqlAR = "select hostplaceid, targetplaceid, upload_success, arid, success, showimageid, tagimageid1, t1.chinese as ch1, t1.english as en1, t2.chinese as ch2, t2.english as en2 from ar join translation as t1 on t1.original = ar.title join place on placeid = targetplaceid left join translation as t2 on t2.original = place.title where treasure = 1";
		Cursor c = db.rawQuery(sqlAR, null);
		// With no rows, all lists stay empty and initUI fills no slot.
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				arSuccessNames.add(c.getString(c.getColumnIndex("success")));
				// The linked place's translated title is preferred. The ar title is the fallback
				// when that is blank. Other languages than "chn" read the english columns.
				if (language.equals("chn")) {
					name = GetSqlStr.getSqlName(c, "ch2", "en2").trim();
					if (name.equals("")) {
						name = GetSqlStr.getSqlName(c, "ch1", "en1");
					}
				} else {
					name = GetSqlStr.getSqlNameEn(c, "en2");
					if (name.equals("")) {
						name = GetSqlStr.getSqlNameEn(c, "en1");
					}
				}
				arNames.add(name);
				arImageNames.add(c.getString(c.getColumnIndex("tagimageid1")) + ".png");
				str_showimg = c.getString(c.getColumnIndex("showimageid"));
				str_tagimg = c.getString(c.getColumnIndex("tagimageid1"));
				// The enlarged image uses showimageid as is when it is not blank, with no
				// extension added. Otherwise it uses the thumbnail name: a tagimageid1 of a12
				// gives a12.png.
				if (!str_showimg.trim().equals("")) {
					imgBig = str_showimg;
				} else {
					imgBig = str_tagimg + ".png";
				}
				arrImgBig.add(imgBig);
			}
		}
		c.close();
	}

	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, R.string.ar_game_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);

		LL = (LinearLayout) findViewById(R.id.LL);
		LL.setPadding(0, setSize.getH(40), 0, 0);

		// 灰度滤镜，用于已找到的纪念品
		cm = new ColorMatrix();
		// Saturation 0 removes all colour, giving a greyscale filter.
		cm.setSaturation(0);
		cf = new ColorMatrixColorFilter(cm);
		LLImage = (LinearLayout) findViewById(R.id.LLImage);
		iv = (ImageView) findViewById(R.id.iv);
		txt_bigTitle = (TextView) findViewById(R.id.txt_bigTitle);
		setPadding(txt_bigTitle, 0, 60, 0, 0);
		txt_bigTitle.setTextColor(getResources().getColor(R.color.white));
		txt_bigTitle.setTextSize(DisplayUtil.px2sp(cxt, 35));
		myAnimation = AnimationUtils.loadAnimation(cxt, R.anim.enter);
		getH = setSize.getH(140);
		getW = setSize.getW(getH, 140, 140);
		LLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LLLP.setMargins(setSize.getW(5), 0, setSize.getH(5), 0);

		int shown = 0;
		// shown is min(size, 6); treasures past the sixth get no slot.
		if (arImageNames.size() > 6) {
			shown = 6;
		} else {
			shown = arImageNames.size();
		}
		for (int i = 0; i < shown; i++) {
			lls[i] = (LinearLayout) findViewById(llIds[i]);
			lls[i].setBackgroundResource(R.drawable.image_frame);
			lls[i].setLayoutParams(LLLP);
			ivs[i] = (ImageView) findViewById(imageIds[i]);
			ivs[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs[i].setImageBitmap(bmCache.getBitmap(arImageNames.get(i), cxt));
			ivs[i].setLayoutParams(new FrameLayout.LayoutParams(getW, getH));
			ivs2[i] = (ImageView) findViewById(imageIds2[i]);
			ivs2[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs2[i].setLayoutParams(new FrameLayout.LayoutParams(getW, getH));
			// Any success value other than "0" counts as found. setShow later reads the tag set
			// here to choose the frame of the enlarged image.
			if (!arSuccessNames.get(i).equals("0")) { // 已找到
				ivs[i].setColorFilter(cf);
				ivs[i].setTag(1);// 标记为已找到
				ivs2[i].setImageBitmap(bmCache.getBitmap(R.drawable.ar_hook, cxt));
				lls[i].setBackgroundResource(R.drawable.image_frame_2);
			}

			ivs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv.setClickable(true);
					btnSearch.setClickable(false);
					sign = true;
					// The tapped slot index is found by view identity. Null entries for unused
					// slots never match.
					for (int j = 0; j < ivs.length; j++) {
						if (v == ivs[j]) {
							if (bmCache.checkPicExist(cxt, arrImgBig.get(j))) {
								setShow(j);
							} else {
								AsyncTaskPic asyncTaskPic = new AsyncTaskPic();
								// The index is boxed to an Integer, and doInBackground casts it
								// back.
								asyncTaskPic.execute(arrImgBig.get(j), j);
							}
						}
					}
				}
			});

			tvs[i] = (TextView) findViewById(textIds[i]);
			tvs[i].setGravity(Gravity.CENTER);
			tvs[i].setLayoutParams(setParams.setLLLP(getW, LinearLayout.LayoutParams.WRAP_CONTENT));
			setPadding(tvs[i], 0, 0, 0, 20);
			tvs[i].setEllipsize(TextUtils.TruncateAt.END);
			tvs[i].setSingleLine(true);
			tvs[i].setTextSize(DisplayUtil.px2sp(cxt, 27));
			tvs[i].setText(arNames.get(i));
			tvs[i].setTextColor(getResources().getColor(R.color.white));
		}

		// Unused slots are shrunk to 0x0 and hidden. With 4 treasures, shown is 4 and slots 4 and 5
		// are hidden.
		int total = arImageNames.size();
		if (total < 6) {
			// Because total < 6 here, shown equals total and the upper bound reduces to 6, so the
			// loop covers every empty slot.
			for (int n = shown; n < 6 - total + shown; n++) {
				fls[n] = (FrameLayout) findViewById(flIds[n]);
				fls[n].setLayoutParams(setParams.setLLLP(0, 0));
				fls[n].setVisibility(View.INVISIBLE);
			}
		}

		setTxt(R.id.TVinfo, R.color.white, R.string.game_info_1, -1, 28, -1, LinearLayout.LayoutParams.WRAP_CONTENT, Conf.LINEAR_LAYOUT, true);
		// btnSearch is assigned last, but the thumbnail listeners read it only when tapped, which
		// is after initUI returns.
		btnSearch = setImg(R.id.img_search, R.drawable.ar_btn_search, 190, 104, Conf.LINEAR_LAYOUT, 0, 70, 0, 60);
		btnSearch.setOnTouchListener(onTouch);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) { // 是否掃描照片成功，是则设为成功，否则保持原来产生的状态
			// The scan screen returns the slot index as the "index" extra. A negative index
			// means nothing was matched and leaves every state unchanged.
			int j = data.getIntExtra("index", -1);
			// Cleared so that a message chosen for an earlier scan does not carry over.
			txtInfo = 0;
			if (j >= 0) {
				String tagImageId;
				// The extension is stripped to match the tagimageid1 column: a12.png becomes a12.
				if (arImageNames.get(j).indexOf(".") != -1) {
					tagImageId = arImageNames.get(j).substring(0, arImageNames.get(j).indexOf("."));
				} else {
					tagImageId = arImageNames.get(j);
				}
				String sql = "select * from ar where tagimageid1 = ?";
				Cursor c = db.rawQuery(sql, new String[] { tagImageId });
				if (c.getCount() > 0) {
					c.moveToFirst();
					// A slot already marked found is not updated again, and the message becomes
					// ar_dialog_info_6.
					if (!c.getString(c.getColumnIndex("success")).equals("1")) {
						ContentValues cv = new ContentValues();
						cv.put("success", "1");
						db.update("ar", cv, "arid=?", new String[] { c.getString(c.getColumnIndex("arid")) });
					} else {
						txtInfo = R.string.ar_dialog_info_6;
					}
				}
				c.close();

				// 统计剩余未收集的数量
				sql = "select * from ar where success = 1";
				c = db.rawQuery(sql, null);
				// The count covers every ar row with success = 1. Example: 6 treasures with 1
				// found gives remain 5.
				remain = arImageNames.size() - c.getCount();
				c.close();

				// A remain of 5 selects ar_dialog_info_1 even when the treasure was already found.
				// Otherwise ar_dialog_info_2 is used unless ar_dialog_info_6 was chosen above.
				// Example: 6 treasures and a third new find gives remain 3 and ar_dialog_info_2.
				if (remain == 5) {
					txtInfo = R.string.ar_dialog_info_1;
				} else {
					if (txtInfo == 0) {
						txtInfo = R.string.ar_dialog_info_2;
					}
				}
				// At zero remaining, the upload starts and this activity finishes, so no dialog is
				// shown. intent is the one the touch listener created before the scan.
				if (remain == 0) {
					BelmerixAsyncTask belmerixTask = new BelmerixAsyncTask();
					belmerixTask.execute();
					intent.setClass(cxt, ARGameSuccessActivity.class);// 跳转（后面无动画）
					startActivity(intent);
					finish();
				} else {
					// The dialog reads remain and txtInfo set above. The slot is then restyled the
					// same way initUI marks a found treasure.
					md = new MyDialog(cxt, j);// 搞对话框显示扫描后的信息
					md.setDisplay();
					ivs[j].setColorFilter(cf);
					ivs2[j].setImageBitmap(bmCache.getBitmap(R.drawable.ar_hook, cxt));
					lls[j].setBackgroundResource(R.drawable.image_frame_2);
					ivs[j].setTag(1);// 标记为已找到
				}
			}
		}
	}

	// 显示大图片及其相关信息
	private void setShow(int j) {
		// Thumbnails stay unclickable while the panel is open. The panel tap or the back key
		// re-enables them.
		setClick(false);
		txt_bigTitle.setText(arNames.get(j));
		iv.setImageBitmap(bmCache.getBitmap(arrImgBig.get(j), cxt));
		// The cache reports the size of the bitmap just loaded. The height keeps the bitmap's aspect
		// ratio at the target width: 800x600 at width 400 gives 300.
		w = bmCache.getWidth();
		h = bmCache.getHeight();
		int targetWidth = setSize.getW(400);
		LLLP = setParams.setLLLP(targetWidth, (int) (targetWidth * h / w));
		LLLP.bottomMargin = setSize.getH(40);
		iv.setLayoutParams(LLLP);
		LLImage.startAnimation(myAnimation);
		LLImage.setVisibility(View.VISIBLE);
		// A tag of any value means the slot is found.
		if (ivs[j].getTag() != null) {
			iv.setBackgroundResource(R.drawable.image_frame_2);
		} else {
			iv.setBackgroundResource(R.drawable.image_frame);
		}

		// A new listener replaces the old one on each call, and it reverses the state that setShow
		// and the thumbnail tap set.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sign = false;
				LLImage.startAnimation(new TVOffAnimation());
				iv.setClickable(false);
				btnSearch.setClickable(true);
				setClick(true);
			}
		});
	}

	private void setClick(boolean click) {
		// Loops over all six slots. The null check skips slots that initUI left unfilled.
		count = ivs.length;
		for (int i = 0; i < count; i++) {
			if (ivs[i] != null) {
				ivs[i].setClickable(click);
			}
		}
	}

	/**
	 * The list is only rebuilt and written to ar_game.xml when that cache file does not exist yet.
	 * It is a list of its own: the entries loaded in initParams stay as they are.
	 */
	private void createXML() {
		// A fixed path in the app's cache directory decides whether the list is written at all.
		fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/ar_game.xml");
		if (!fPath.exists()) {
			ArrayList<String> names = new ArrayList<String>();
			// Unlike initParams, this query also requires use = 1 and orders by sequence.
			String sql = "select tagimageid1 from ar where treasure = 1 and use=1 order by ar.sequence";
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex("tagimageid1")) + ".png");
			}
			c.close();
			for (String str : names)
				System.out.println(">>>" + str);
			// The name list is turned into XML text by CreateXML and saved under the name
			// ar_game.xml.
			xml.WriteFileData("ar_game.xml", xml.WriteXmlStr(names));
			System.out.println("ar:" + names);
		}
	}

	/**
	 * Takes the image file name and the slot index. doInBackground stores them in fields that
	 * onPostExecute reads on the UI thread.
	 */
	private final class AsyncTaskPic extends AsyncTask<Object, Object, Object> {
		private int n;
		private String image;

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onCancelled is called directly here only to dismiss the progress dialog before the
			// result is handled.
			onCancelled();
			// Success is judged by whether the file now exists, not by the returned string. So an
			// image that was already present still opens.
			if (bmCache.checkPicExist(cxt, image)) {
				setShow(n);
			} else {
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT).show();
			}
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
			// One progress dialog is created and then reused for later downloads.
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			} else {
				prgBar.show();
			}
		}

		private void stopProgressDialog() {
			if ((prgBar != null) && (prgBar.isShowing())) {
				prgBar.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			image = (String) params[0];
			n = (Integer) params[1];

			String result = "-1";
			String newUrl;
			httpClient = new MyHttpClient();
			// The file is checked again off the UI thread. If it already exists, nothing is
			// downloaded and the result stays "-1".
			if (!bmCache.checkPicExist(cxt, image)) {
				// The URL is built from the stored server address, with the image name and token
				// as query parameters.
				newUrl = pre.getString("server", "") + "/tess/api/ips.php?getimagefile=" + image + "&token=" + token;
				System.out.println(newUrl);
				try {
					DownloadDB.downImageFile(newUrl, image, "/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);

					publishProgress(0);
					result = "0";// 表示下載成功
				} catch (Exception e) {
					e.printStackTrace();
					result = "-1";// 表示下載失敗
				}
			}
			return result;
		}
	}

	/**
	 * Reports the completed hunt to the server with the token and the action "submittreasure". A
	 * result of "0" counts as success.
	 */
	public class BelmerixAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		public void onCancelled() {
			super.onCancelled();

		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			publishProgress();

			/*-更新上传成功状态-*/
			System.out.println("result=" + result);
			// Only a result equal to "0" sets upload_success.
			if (result.equals("0")) {
				ContentValues cv = new ContentValues();
				cv.put("upload_success", 1);
				// If db has been closed by the time the result arrives, a new writable connection
				// from DbHelper replaces it.
				if (!db.isOpen()) {
					DbHelper dbHelper = new DbHelper(cxt);
					db = dbHelper.getWritableDatabase();
				}
				Cursor c = db.rawQuery("select * from ar where treasure = 1", null);
				c.moveToFirst();
				int arid = c.getInt(c.getColumnIndex("arid"));
				db.update("ar", cv, "arid=?", new String[] { "" + arid });
				c.close();
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

		}

		@Override
		public Object doInBackground(Object... arg0) {

			// 开始上传
			httpConnect = new MyHttpClient();
			// Runs off the UI thread, using the urlServer and token read in initParams.
			return httpConnect.uploadStatue(urlServer, null, token, "submittreasure");
		}
	}

	/**
	 * slot is the index of the grid slot whose thumbnail the dialog shows.
	 */
	class MyDialog extends Dialog {

		private LinearLayout LL;
		private Window window = null;
		private Button btn;
		private ImageView iv;
		private TextView tv1, tv2, tv3;
		private int slot;
		private Context cxt;

		public MyDialog(Context context, int slot) {
			super(context);
			// requestWindowFeature must come before setContentView, which happens later in
			// setDisplay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.slot = slot;
			cxt = context;
		}

		public void setDisplay() {
			setContentView(R.layout.ar_game_dialog);

			LL = (LinearLayout) findViewById(R.id.LL);
			ViewGroup.LayoutParams lParams = LL.getLayoutParams();
			// The dialog body is sized from 500 by 800 design units.
			lParams.width = setSize.getW(500);
			lParams.height = setSize.getH(800);
			LL.setLayoutParams(lParams); // 設置寬高
			LL.setPadding(0, setSize.getH(60), 0, 0);

			iv = (ImageView) findViewById(R.id.ivDialog);
			getW = setSize.getW(350);
			getH = setSize.getH(getW, 350, 350);
			iv.setLayoutParams(setParams.setLLLP(getW, getH));
			iv.setImageBitmap(bmCache.getBitmap(arImageNames.get(slot), cxt));
			tv1 = (TextView) findViewById(R.id.tv1);
			tv1.setTextColor(ARGameActivity.this.getResources().getColor(R.color.white));
			tv1.setTextSize(DisplayUtil.px2sp(cxt, 30));
			// txtInfo is a string resource id. onActivityResult always sets it to a nonzero value
			// before building the dialog.
			tv1.setText(txtInfo);
			setPadding(tv1, 0, 80, 0, 20);

			// Example: a remain of 3 gives ar_dialog_info_3, then 3, then ar_dialog_info_4.
			String info = getString(R.string.ar_dialog_info_3) + remain + getString(R.string.ar_dialog_info_4);
			tv2 = (TextView) findViewById(R.id.tv2);
			tv2.setTextColor(ARGameActivity.this.getResources().getColor(R.color.white));
			tv2.setTextSize(DisplayUtil.px2sp(cxt, 30));
			tv2.setText(info);
			tv3 = (TextView) findViewById(R.id.tv3);
			tv3.setTextColor(ARGameActivity.this.getResources().getColor(R.color.white));
			tv3.setTextSize(DisplayUtil.px2sp(cxt, 30));
			tv3.setText(getString(R.string.ar_dialog_info_5));

			btn = (Button) findViewById(R.id.btn);
			btn.setTextColor(ARGameActivity.this.getResources().getColor(R.color.white));
			btn.setTextSize(DisplayUtil.px2sp(cxt, 30));
			btn.setText(getString(R.string.sure));
			btn.setBackgroundResource(R.drawable.btn_selector);
			btn.setLayoutParams(setParams.setLLLPs(130, 79));
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// md is the outer field, which holds this dialog because setDisplay is called
					// right after it is assigned.
					md.dismiss();
				}
			});
			// Window attributes are applied before show so the first frame already uses them.
			setProperty();
			show();
		}

		public void setProperty() {
			window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			// Bottom gravity with a y offset of 20 scaled units lifts the dialog off the bottom
			// edge. A dimAmount of 0 leaves the screen behind it undimmed.
			wl.x = 0;
			wl.y = setSize.getH(20);
			wl.alpha = 1.00f;
			wl.dimAmount = 0.0f; // 設置屏幕背景灰度
			wl.gravity = Gravity.BOTTOM;
			window.setAttributes(wl);
		}
	}
}
