/*
 * Shows a floor-map image that the user can drag and pinch-zoom, with a blinking position image
 * and tappable place markers drawn over it. One shared Matrix positions the map, the position
 * image and every marker: touch handling changes it, and center/zoom/setOverlay adjust it and move
 * the markers to match. A Timer thread polls gm.checkUser every 3 s and sends Handler messages 1–4
 * back to the UI thread, which update the title, swap the position image, load a different map or
 * show the raw poll text. onCreate must fill the marker lists (getArr) before building the UI,
 * because initOverlay reads them, and must create gm before the polling thread starts.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.utils.ImageUtils;
import cn.net.belmerix.museum.ixmeria.util.AsyncImageLoader;

import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.GetMap;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PositionActivity extends UIActivity implements View.OnTouchListener {
	/**
	 * sign is true while the toggle shows markers; signPath turns false in InitUI when the map
	 * picture is absent, and then the position image is not loaded.
	 */
	private boolean sign, signPath;

	private AbsoluteLayout.LayoutParams ALLP;
	/**
	 * onCreate sets w to the shorter screen side and h to the longer one, whatever the
	 * orientation.
	 */
	private int w, h, x, y, mapX, mapY;
	/**
	 * overlayW and overlayH are the marker icon size in pixels; overlay is the offset subtracted
	 * from each marker's x and y before mapping.
	 */
	private int overlay, overlayW, overlayH;

	private String mapName;
	private int phonewidth, phoneheight;
	/**
	 * minZoom sets this to the scale at which the whole bitmap fits inside sw by sh.
	 */
	float minScaleR;// 最小缩放比例
	static final float MAX_SCALE = 1.5f;// 最大缩放比例

	/**
	 * matrix is the live transform applied to both image views. savedMatrix is a snapshot taken
	 * when a gesture starts; each move event rebuilds matrix from it, so offsets are measured from
	 * the gesture start and do not pile up from event to event.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	PointF prev = new PointF();
	/**
	 * mid is the pinch centre and dist the finger spacing, both captured when the second finger
	 * goes down.
	 */
	PointF mid = new PointF();
	float dist = 1f;
			
	private String imageid, imageid2;
	private String map_path, placeid, placeid2;

	private String title, imageidOld, titleOld, placeidOld, oldMapid,
			mapid, information;
	private int r;
	private TextView tvTitle, txt_test;
	private ImageView imgView_map, imgView_pos;
	private Drawable bg;
	private Thread thread;
	private Timer timer1,timer2;
	private TimerTask task1,task2;
	private long delay;

	// 用来设置布局的参数
	private LinearLayout.LayoutParams LLLP;
	private LinearLayout.LayoutParams[] LLLPs;
	private LinearLayout LL;
	private LinearLayout[] LLs;
	private RectF rect;
	private RectF[] rects;
	private GetMap gm;
	private WifiManager wifi;
	private SetSize size;
	private int countTest;
	/**
	 * These six lists run in parallel: index i in each refers to the same place row, and getArr
	 * clears and refills them together.
	 */
	private ArrayList<String> arrOverlay = new ArrayList<String>();
	private ArrayList<Integer> arrX = new ArrayList<Integer>();
	private ArrayList<Integer> arrY = new ArrayList<Integer>();

	private ArrayList<Integer> arrId = new ArrayList<Integer>();
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private ArrayList<String> arrCollect = new ArrayList<String>();

	private int count, countOverlay;
	private ImageView[] btn_overlays;
	private AbsoluteLayout alMap;
	private ToggleButton tb;
	private SeekBar bar;
	/**
	 * m is a scratch copy of matrix that setRect keeps and setOverlay reuses for mapping. p
	 * receives the matrix values, and p[0] is the x scale.
	 */
	private Matrix m = new Matrix();
	float[] p = new float[9];

	/**
	 * setRect writes these, and center and zoom read them. setRect resets deltaX and deltaY to 0
	 * on each call.
	 */
	float height, width, deltaX, deltaY;
	private String[] Mac;
	private StringBuilder dbInfo;

	private int[] level;
	private String[] data;
	private String[] name;
	private int[] dataLevel;
	private String[] SSID;
	private String[] strs;
	private String[] indexs;
	private String[] getMap;

	private FrameLayout fl_title;
	private File fPath;

	/**
	 * Holds the last element of the previous poll result; a change resets countTest.
	 */
	private String infoTest = "";

	/**
	 * Fills phonewidth and phoneheight with the default display's size in pixels.
	 */
	private void getwidthAndHeight() {
		// 获取屏幕宽和高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		phonewidth = metric.widthPixels;
		phoneheight = metric.heightPixels;
	}

	/**
	 * Turning the toggle on rebuilds the marker views and then positions them with setOverlay,
	 * because new views get no layout position in initOverlay. Turning it off calls initOverlay
	 * with sign false, which only removes the old markers.
	 */
	private View.OnClickListener onCilck = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (tb.isChecked()) {
				bg = getResources().getDrawable(R.drawable.on);
				tb.setBackgroundDrawable(bg);
				sign = true;
				initOverlay();
				setOverlay();
			} else {
				bg = getResources().getDrawable(R.drawable.off);
				tb.setBackgroundDrawable(bg);
				sign = false;
				initOverlay();
			}
		}

	};

	/**
	 * Cancels both timers so the polling task stops with the activity, then recycles the map
	 * bitmap and clears the bitmap cache.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer1!=null) {
			timer1.cancel();
			timer1=null;
		}
		if (timer2!=null) {
			timer2.cancel();
			timer2=null;
		}
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		bmCache.clearCache();
		System.runFinalization();
		System.gc();
	}

	

	/**
	 * Only the first Back press, with repeat count 0, closes the screen with a fade; held-key
	 * repeats and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returns = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			this.finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			returns = true;
		} else {
			returns = super.onKeyDown(keyCode, event);
		}
		return returns;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_position);
		getwidthAndHeight();

		// With sw 1280 and sh 720 (landscape) this still gives w 720 and h 1280.
		if (sh > sw) {
			h = sh;
			w = sw;
		} else {
			h = sw;
			w = sh;
		}

		// Marker size is derived from the screen through SetSize. The calls that follow depend on
		// their order: initValue runs after mGetIntent and resets imageidOld to "", so the first
		// poll that returns a non-empty imageid still sends message 2.
		size = new SetSize(w, h);
		// 获取标记的宽和高
		overlayH = size.getH(40);
		// 按照标记的高算的宽
		overlayW = size.getW(overlayH, 40, 40);
		// 获取标记的偏移量
		overlay = size.getW(15);
		// 初始化各个类
		initClass();
		// 获取Intent中的数据
		mGetIntent();
		// 初始化一些数据
		initValue();
		// 获取数据库中的标记信息
		getArr();
		// 初始化页面
		InitUI();
		// 获取定位信息放到子线程中，做
		DownloadInfoThread downloadInfoThread = new DownloadInfoThread();
		// The runnable only creates and schedules timer2, so this thread ends at once; the polling
		// itself runs on the Timer's own thread.
		thread = new Thread(downloadInfoThread);
		thread.start();
	}
	/*****************************************************************************************************************/
	/* 定时刷新定位信息 */
	/*****************************************************************************************************************/

	class DownloadInfoThread implements Runnable {
		@Override
		public void run() {
			// First run after 3000 ms, then every 3000 ms. The task must not touch views directly,
			// which is why every UI change goes through mHandler.
			timer2 = new Timer();
			task2 = new TimerTask() {
				@Override
				public void run() {
					// A null result skips the whole tick. Otherwise [0] is placeid, [1] mapid, [2]
					// and [3] the x and y, [5] r, and the last element is the text shown by
					// message 4.
					getMap = gm.checkUser();

					if (getMap != null) {
						// The counter restarts only when that last element differs from the
						// previous poll, so message 4 shows how many polls in a row returned the
						// same text.
						if (!infoTest.equals(getMap[getMap.length - 1])) {
							countTest = 0;
						}
						Message meg = new Message();
						meg.what = 4;
						mHandler.sendMessage(meg);
						// 获取数组中的值，保存在数组变量中
						infoTest = getMap[getMap.length - 1];
						placeid = getMap[0];
						mapid = getMap[1];
						mapX = Integer.valueOf(getMap[2]);
						mapY = Integer.valueOf(getMap[3]);
						r = Integer.valueOf(getMap[5]);
						// The database lookup runs only when placeid is non-empty and differs from
						// placeidOld. It opens its own DbHelper database, because this code runs
						// off the UI thread, and closes it after the cursor.
						if (!placeid.equals(placeidOld) && !placeid.equals("")) {
							SQLiteDatabase db = new DbHelper(getApplicationContext())
									.getWritableDatabase();
							Cursor cursor = db.rawQuery("select chinese, english, imageid2 from place join translation on original = title where placeid = ?",
									new String[] { placeid });
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								// 获取标记的名称
								if (language.equals("chn")) {
									title = GetSqlStr.getSqlName(cursor);
								} else {
									title = GetSqlStr.getSqlNameEn(cursor,
											"english");
								}
								imageid = cursor.getString(cursor
										.getColumnIndex("imageid2"));
								// The first title found is only stored; message 1 goes out only
								// when a later poll returns a different title.
								if (titleOld.equals("")) {
									titleOld = title;
								} else if (!titleOld.equals(title)) {
									titleOld = title;
									Message meg1 = new Message();
									meg1.what = 1;
									mHandler.sendMessage(meg1);
								}
								// The new image id is copied into imageidOld before the message is
								// sent, because the handler reads imageidOld rather than imageid.
								if (imageid != null && !imageidOld.equals(imageid)
										&& !imageid.equals("")) {
									imageidOld = imageid;
									Message meg1 = new Message();
									meg1.what = 2;
									mHandler.sendMessage(meg1);
								}
							}
							cursor.close();
							db.close();
						}
						// The first poll adopts its mapid as the current one. Later, replaceMap
						// asks for a switch whenever mapid differs from oldMapid, and setMap
						// updates oldMapid when it runs: mapid "A" then "B" gives one message 3.
						if (oldMapid.equals("")) {
							oldMapid = mapid;
						}
						replaceMap();
					}
				}
			};
			timer2.schedule(task2, 3000, 3000);
		}

	}

	/**
	 * Builds GetMap from the server and token strings in pre, using "" when either is missing.
	 */
	private void initClass() {
		gm = new GetMap(cxt, pre.getString("server", ""), pre.getString("token", ""));
	}

	// 获取intent中的数据
	private void mGetIntent() {
		// Integer.valueOf throws NumberFormatException if the mapX, mapY or r extra is missing or
		// not numeric.
		delay = 3000;
		intent = getIntent();

		title = intent.getStringExtra("title");
		imageid = intent.getStringExtra("imageid");

		imageidOld = imageid;
		mapid = intent.getStringExtra("mapid");
		mapName = intent.getStringExtra("mapName");
		mapX = Integer.valueOf(intent.getStringExtra("mapX"));
		mapY = Integer.valueOf(intent.getStringExtra("mapY"));
		r = Integer.valueOf(intent.getStringExtra("r"));
		map_path = intent.getStringExtra("mapPath");

		information = intent.getStringExtra("information");

		placeid2 = intent.getStringExtra("placeid2");
		System.out.println(title + "--" + imageid2 + "--" + mapid + "--"
				+ mapName + information + "--" + mapX + "--" + mapY);

	}

	// 初始化一些数据，方便以后调用
	private void initValue() {
		// The "" values here mean "nothing seen yet" for the poll comparisons in the timer task.
		placeidOld = "";

		oldMapid = "";
		imageidOld = "";
		titleOld = "";

		signPath = true;
		sign = true;

		count = 0;

		// strs gets three slots that getInfo fills in setMap, matching indexs in order: map image
		// id, then the floor's and the building's Chinese names.
		strs = new String[3];
		indexs = new String[] { "map_imageid", "ch1", "ch2" };
	}

	// 获取数据库中的标记信息
	private void getArr() {
		// Loads every place on the current mapid whose x and y are not a single space. Each place
		// goes into the parallel lists, with its title taken from chinese, or from english when
		// chinese trims to "".
		arrX.clear();
		arrY.clear();
		arrOverlay.clear();

		arrId.clear();
		arrTitle.clear();
		arrCollect.clear();
		Cursor cursor = db
				.rawQuery(
						"select collect, place.placeid, chinese, english, x, y, mapicon_imageid from place join placetype on place.placetypeid = placetype.placetypeid join translation on original = title where x != ' ' and y != ' ' and mapid = ?",
						new String[] { String.valueOf(mapid) });
		// countOverlay is also the loop bound that setOverlay uses later.
		countOverlay = cursor.getCount();// 标记的数目

		// 获取数据库中标记的信息，方便以后的读取
		if (countOverlay > 0) {
			for (int i = 0; i < countOverlay; i++) {
				cursor.moveToPosition(i);

				// 获取标记的x,y坐标，以及标记的名称和placeid
				arrX.add(cursor.getInt(cursor.getColumnIndex("x")));
				arrY.add(cursor.getInt(cursor.getColumnIndex("y")));

				arrOverlay.add(cursor.getString(cursor
						.getColumnIndex("mapicon_imageid")));
				arrCollect.add(cursor.getString(cursor.getColumnIndex("collect")));
				String str = cursor.getString(cursor.getColumnIndex("chinese"))
						.trim();
				if (str.equals("")) {
					str = cursor.getString(cursor.getColumnIndex("english"))
							.trim();
					if (str.equals("")) {
						str = "";
					}
				}
				arrTitle.add(str);
				arrId.add(cursor.getInt(cursor.getColumnIndex("placeid")));
			}
		}
		cursor.close();

	}

	/**
	 * setIcon is called before each group of getBitmap calls with a different drawable resource.
	 * The alpha animation fades the position image from 1 to 0 and back every second, with no end.
	 */
	private void InitUI() {
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setShadowLayer(3, 3, 3, cxt.getResources().getColor(R.color.black2));
		tvTitle.setText(title);
		tvTitle.setLayoutParams(setParams.setLLLPs(sw - 65, 70));
		tvTitle.setTextSize(DisplayUtil.px2sp(cxt, 40));
		getH = size.getH(30);
		getW = size.getW(getH, 65, 30);
		LLLP = new LinearLayout.LayoutParams(getW, getH);
		LLLP.rightMargin = size.getW(5);
		tb = (ToggleButton) findViewById(R.id.tb);
		tb.setChecked(true);
		bg = getResources().getDrawable(R.drawable.on);
		tb.setBackgroundDrawable(bg);
		tb.setOnClickListener(onCilck);
		tb.setLayoutParams(LLLP);

		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);// -1
		animation.setRepeatMode(Animation.REVERSE);

		imgView_map = (ImageView) findViewById(R.id.imgView_map);
		imgView_map.setOnTouchListener(this);

		bmCache.setIcon(R.drawable.home_house);// home_house

		bm = bmCache.getBitmap(map_path, cxt);
		imgView_map.setImageBitmap(bm);

		bmCache.setIcon(R.drawable.icon_small);// icon_small
		if (!bmCache.checkPicExist(cxt, map_path)) {
			signPath = false;
		}

		imgView_pos = (ImageView) findViewById(R.id.imgView_pos);
		imgView_pos.startAnimation(animation);
		imgView_pos.setOnTouchListener(this);
		if (signPath && imageid != null && !imageid.equals("")) {
			imgView_pos.setImageBitmap(bmCache.getBitmap(imageid, cxt));

			if (!bmCache.checkPicExist(cxt, imageid)) {

				imgView_pos.setVisibility(View.GONE);
			}
		}

		// Starting bounds for rect; setRect overwrites them with the mapped bitmap bounds.
		rect = new RectF(0, 0, w, h);

		alMap = (AbsoluteLayout) findViewById(R.id.alMap);

		initOverlay();

		// The map is fitted and centred once. The same matrix is then given to both views so the
		// position image stays aligned with the map.
		minZoom();
		center();
		imgView_map.setImageMatrix(matrix);
		imgView_pos.setImageMatrix(matrix);
		txt_test = (TextView) findViewById(R.id.txt_text);
		txt_test.setTextColor(getResources().getColor(R.color.white));
		txt_test.setVisibility(View.GONE);
	}

	/**
	 * Keeps the first two children of alMap and removes the rest, which drops the markers from the
	 * last build. When sign is true it allocates rects and btn_overlays at the current list size,
	 * which setOverlay needs before it can index them.
	 */
	private void initOverlay() {
		count = alMap.getChildCount();

		if (count > 2) {
			alMap.removeViews(2, count - 2);
		}
		// 如果要显示标记的话，那么就将标记显示在页面中
		if (sign) {
			// 标记的个数
			countOverlay = arrX.size();
			btn_overlays = new ImageView[countOverlay];// 标记的数组
			rects = new RectF[countOverlay];

			bmCache.setIcon(R.drawable.icon_object);
			for (int i = 0; i < countOverlay; i++) {
				// 标记的x,y坐标去出来进行放大的
				x = arrX.get(i) - overlay;
				y = arrY.get(i) - overlay;
				// Only left and top of this rectangle are read after mapping; right and bottom are
				// just w and h.
				rects[i] = new RectF(x, y, w, h);

				btn_overlays[i] = new ImageView(PositionActivity.this);
				btn_overlays[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click handler finds which marker was tapped by comparing view
						// identity, then reuses the activity's intent to open ExhibitActivity with
						// that place's collect, title and id.
						for (int j = 0; j < countOverlay; j++) {
							if (btn_overlays[j] == v) {
								// 设置新的页面
								// 页面id，标记id
								intent.setClass(cxt, ExhibitActivity.class);
								intent.putExtra("collect", arrCollect.get(j));
								intent.putExtra("title", arrTitle.get(j));
								intent.putExtra("id", arrId.get(j) + "");
								startActivity(intent);
								overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
						}

					}
				});
				btn_overlays[i].setImageBitmap(bmCache.getBitmap(
						arrOverlay.get(i), cxt));
				alMap.addView(btn_overlays[i]);
			}

			bmCache.setIcon(R.drawable.ic_launcher);// ic_launcher
		}
	}

	/**
	 * Runs on the timer thread, so a map switch is handed to the UI thread as message 3 instead of
	 * calling setMap here.
	 */
	private void replaceMap() {
		// 地图改变时通知主线程更换地图
		if (!mapid.equals(oldMapid)) {
			Message meg = new Message();
			meg.what = 3;
			mHandler.sendMessage(meg);
		}
	}

	private void getInfo(String str[], String sql, String index[]) {
		getInfo(str, sql, index, null);
	}

	/**
	 * Reads the first result row into str[i] from column index[i]. Slots 4 and 5 go through
	 * getStringName with the eng2 and eng1 fallbacks; with the three-slot strs these branches are
	 * not reached. When no rows come back, str keeps its old values.
	 */
	private void getInfo(String str[], String sql, String index[],
			String[] args) {
		c = db.rawQuery(sql, args);
		if (c.getCount() > 0) {
			c.moveToFirst();
			for (int i = 0; i < str.length; i++) {
				if (i == 5) {
					str[i] = getStringName(c, index[i], "eng1");
				} else if (i == 4) {
					str[i] = getStringName(c, index[i], "eng2");
				} else {
					str[i] = c.getString(c.getColumnIndex(index[i]));
				}

			}
			c.close();
		}
	}

	/**
	 * For "chn" it returns index1 trimmed, falling back to index2 when that is ""; for any other
	 * language it returns index2 trimmed.
	 */
	public String getStringName(Cursor c, String index1, String index2) {
		String str;
		if (language.equals("chn")) {
			str = c.getString(c.getColumnIndex(index1)).trim();
			if (str.equals("")) {
				str = c.getString(c.getColumnIndex(index2)).trim();
				if (str.equals("")) {
					str = "";
				}
			}
		} else {
			str = c.getString(c.getColumnIndex(index2)).trim();
			if (str.equals("")) {
				str = "";
			}
		}
		return str;
	}

	/**
	 * Runs on the UI thread from message 3. For building "Hall" and floor "2F" the name becomes
	 * "Hall<2F>". After the markers are reloaded, the matrix is reset and refitted, so the new map
	 * starts fitted and centred.
	 */
	private void setMap() {
		oldMapid = mapid;
		getInfo(
				strs,
				"select t1.chinese as ch1, t1.english as eng1, t2.chinese as ch2, t2.english as eng2, map_imageid from map join translation as t1 on t1.original = floorname join translation as t2 on t2.original = buildingname where mapid = ?",
				indexs, new String[] { String.valueOf(mapid) });
		map_path = strs[0];
		String floorname = strs[1];
		String buildingname = strs[2];
		mapName = buildingname + "<" + floorname + ">";
		bmCache.setIcon(R.drawable.home_house);
		bm = bmCache.getBitmap(map_path, cxt);
		imgView_map.setImageBitmap(bm);

		bmCache.setIcon(R.drawable.icon_small);
		if (!bmCache.checkPicExist(cxt, map_path)) {
			imgView_pos.setImageBitmap(null);
		}

		tvTitle.setText(title);

		getArr();
		initOverlay();

		// 加载新的地图，地图位置复位
		matrix.reset();
		if (rect == null) {
			rect = new RectF(0, 0, w, h);
		} else {
			rect.set(0, 0, w, h);
		}
		minZoom();
		center();
		imgView_map.setImageMatrix(matrix);
		imgView_pos.setImageMatrix(matrix);
	}

	/** 触屏事件 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_MASK strips the pointer index, so a second finger arrives as ACTION_POINTER_DOWN.
		// Zoom mode starts only if the fingers are more than 10 px apart.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			dist = spacing(event);
			if (spacing(event) > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// 单点移动
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - prev.x, event.getY()
						- prev.y);
				setOverlay();
			}
			// 两点缩放
			else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// 计算当前距离比上个距离的比例

					float tScale = newDist / dist;
					matrix.postScale(tScale, tScale, mid.x, mid.y);
					zoom();
				}
			}
			break;

		}
		imgView_map.setImageMatrix(matrix);
		imgView_pos.setImageMatrix(matrix);
		return true;
	}

	/**
	 * A scale below the minimum is replaced by the minimum, which also drops any translation; a
	 * scale above MAX_SCALE reverts to the gesture-start snapshot. Either way the result is then
	 * centred.
	 */
	private void CheckView() {
		matrix.getValues(p);
		if (p[0] < minScaleR)// 小于最小比例
		{
			matrix.setScale(minScaleR, minScaleR);
		}
		if (p[0] > MAX_SCALE)// 大于最大比例
		{
			matrix.set(savedMatrix);
		}

		center();
	}

	/**
	 * Example: sw 720, sh 1280 and a 1440x1000 bitmap give min(0.5, 1.28) = 0.5. The scale is
	 * applied only when it is below 1, so a small bitmap stays at 1. bm must already be loaded.
	 */
	private void minZoom() {
		minScaleR = Math.min((float) sw / (float) bm.getWidth(),
				(float) sh / (float) bm.getHeight());
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	/**
	 * p is read before clamping. setScale throws away the translation, so afterwards the map is
	 * re-centred on each axis where it is smaller than the screen (minimum case) or larger than it
	 * (maximum case).
	 */
	private void zoom() {
		matrix.getValues(p);
		if (p[0] < minScaleR)// 小于最小比例
		{
			matrix.setScale(minScaleR, minScaleR);
			setRect();
			if (height < sh) {
				deltaY = (sh - height) / 2 - rect.top;
			}
			if (width < sw) {
				deltaX = (sw - width) / 2 - rect.left;
			}
			if (deltaX != 0 || deltaY != 0) {
				matrix.postTranslate(deltaX, deltaY);
			}
		}
		if (p[0] > MAX_SCALE)// 大于最大比例
		{
			matrix.setScale(MAX_SCALE, MAX_SCALE);
			setRect();
			if (height > sh || width > sw) {
				deltaY = (sh - height) / 2 - rect.top;
				deltaX = (sw - width) / 2 - rect.left;
			}
			if (deltaX != 0 || deltaY != 0) {
				matrix.postTranslate(deltaX, deltaY);
			}

		}

		setOverlay();
	}

	/**
	 * Maps the bitmap's bounds through the current matrix, so rect, width and height are the map's
	 * on-screen bounds. It also leaves m holding the matrix that setOverlay uses.
	 */
	private void setRect() {
		rect.set(0, 0, bm.getWidth(), bm.getHeight());
		m.set(matrix);

		m.mapRect(rect);

		height = rect.height();
		width = rect.width();
		deltaX = 0;
		deltaY = 0;
	}

	/**
	 * Example: marker (400,300), overlay 15, scale 0.5 and translation (10,20) give (385*0.5+10,
	 * 285*0.5+20) = (202.5, 162.5), placed at (202,162). When sign is true, rects and btn_overlays
	 * must have at least countOverlay entries.
	 */
	private void setOverlay() {
		setRect();

		if (sign) {
			for (int i = 0; i < countOverlay; i++) {
				// 一个点代表标记是应该的位置
				x = arrX.get(i) - overlay;
				y = arrY.get(i) - overlay;

				rects[i].set(x, y, w, h);

				m.mapRect(rects[i]);

				// 将标记的位置进行修改，修改之后就可以按照新的布局显示到地图上
				// rects[i].left,rects[i].top的值为“缩放之后标记应该在的位置”
				ALLP = new AbsoluteLayout.LayoutParams(overlayW, overlayH,
						(int) rects[i].left, (int) rects[i].top);

				btn_overlays[i].setLayoutParams(ALLP);
			}
		}

	}

	private void center() {

		center(true, true);
	}

	/**
	 * Center as much as possible in one or both axis. Centering is defined as
	 * follows: if the image is scaled out on one axis, then we make sure we are
	 * not cropping it. if the image is scaled in on one axis, then we center it
	 * on that axis. Aside: this function would not be needed if the matrix had
	 * both top/left values as well as scale, but the matrix doesn't have the
	 * top/left, so this function re-figures out the top/left and bottom/right.
	 */
	protected void center(boolean horizontal, boolean vertical) {

		// Vertical example: on-screen height 1000 with sh 1280 and top 0 gives deltaY = 140. A
		// taller map is pulled up to close a gap at the top, or pulled down using the view's
		// height to close a gap at the bottom.
		setRect();
		if (vertical) {
			if (height < sh) {
				deltaY = (sh - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < sh) {
				deltaY = imgView_map.getHeight() - rect.bottom;
			}

		}

		// Horizontal example: width 500 with sw 720 and left 0 gives deltaX = 110. A wider map is
		// shifted so neither side leaves a gap.
		if (horizontal) {
			if (width < sw) {
				deltaX = (sw - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < sw) {
				deltaX = sw - rect.right;

			}
		}

		if (deltaX != 0 || deltaY != 0) {

			matrix.postTranslate(deltaX, deltaY);

		}

		setOverlay();

	}

	/**
	 * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of pointers 0 and 1, for example (100,200) and (300,400) give (200,300).
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 加载图片
	 * 
	 * @param image
	 *            图片放置的 ImageView
	 * @param imageid
	 *            图片ID
	 */
	public void loadImageSrc(ImageView image, String imageid) {
		// If the cached PNG cannot be decoded or is absent, two downloads start: ImageUtils by id
		// and AsyncImageLoader with the built URL and target path. Both version branches set the
		// drawable the same way.
		String path = "/data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageid
				+ ".png";
		Drawable drawable = Drawable.createFromPath(path);
		if (drawable == null) {
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			String url = getimagefile(ixmeria.museum.belmerix.net.cn.Conf.SERVER, imageid, PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("token", ""));
			System.out.println("URL:" + url);
			ImageUtils imageUtils = new ImageUtils(this, Variable.Server,
					"/data/data/ixmeria.museum.belmerix.net.cn/cache/");
			imageUtils.downloadImageById(imageid);
			imageLoader.execute(image, url, path);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			image.setImageDrawable(drawable);
		} else {
			image.setImageDrawable(drawable);
		}
	}

	/**
	 * The path is appended to server after a separator, and only the token is URL-encoded.
	 */
	public static String getimagefile(String server, String imageid, String token) {
		// imageid is inserted as it stands; the single-argument URLEncoder.encode turns a token "a
		// b" into "a+b".
		return server + "/tess/api/ips.php?getimagefile=" + imageid
				+ "&token=" + URLEncoder.encode(token);
	}

	/**
	 * 根据给定宽度按原图比例重新设置控件宽高
	 */
	public void resetImageSize(ImageView image, int width, int originalWidth,
			int originalHeight) {
		// Example: width 300 for a 600x400 original gives height 200. The division is in float, so
		// an originalWidth of 0 throws nothing, and casting the infinite result gives
		// Integer.MAX_VALUE when originalHeight is positive.
		int height = (int) (originalHeight * (float) width / originalWidth);
		Log.i(this.getClass().getSimpleName(), "width:" + width + " height:"
				+ height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		image.setLayoutParams(params);
	}

	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there. The timer task
	 * uses it for every view change: 1 title, 2 position image, 3 map switch, 4 poll text.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tvTitle.setText(title);
			} else if (msg.what == 2) {
				imgView_pos.setVisibility(View.VISIBLE);
				imgView_pos.setImageBitmap(bmCache.getBitmap(imageidOld, cxt));

				// The position image is hidden again when the cache reports no picture for
				// imageidOld.
				if (!bmCache.checkPicExist(cxt, imageidOld)) {

					imgView_pos.setVisibility(View.GONE);
				}
			}else if (msg.what == 3) {
				setMap();
			} else if (msg.what == 4) {
				// Reads getMap, which the timer thread may have replaced since sending the
				// message. countTest is incremented after it is shown.
				txt_test.setText(getMap[getMap.length - 1] + "  "
						+ countTest++);
			}
		}
	};

}
