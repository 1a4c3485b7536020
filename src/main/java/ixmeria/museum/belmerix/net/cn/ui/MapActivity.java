/*
 * Shows a map image that can be dragged and pinch-zoomed, with a tappable icon for each place that
 * has coordinates on that map; tapping an icon opens the exhibit screen. onCreate reads the place
 * rows and image ids from the local database, then checks each needed bitmap in the cache. If any
 * is missing, AsyncTaskPic downloads them before initMap runs; otherwise initMap runs at once. The
 * view matrix drives the display: touch handling edits matrix, setRect maps the bitmap bounds
 * through it, and setOverlay places the icons from that same mapping.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.ScrollForeverTextView;
import ixmeria.museum.belmerix.net.cn.SetSize;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;

public class MapActivity extends UIActivity implements View.OnTouchListener {

	/**
	 * maxSide and minSide are the longer and shorter screen sides, so SetSize sizing does not
	 * depend on orientation; hOverlay and wOverlay are the fixed pixel size of every place icon at
	 * any zoom.
	 */
	private int maxSide, minSide, hOverlay, wOverlay;

	private SetSize setSize;

	/**
	 * matrix is the live image transform, savedMatrix holds it at the start of a gesture so each
	 * move rebuilds from that base instead of adding up, and mapMatrix is the copy setRect and
	 * setOverlay map rectangles through.
	 */
	private Matrix mapMatrix = new Matrix();
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// 定义手势状态
	private static final int NONE = 0; // 初始状态
	private static final int DRAG = 1; // 拖动
	private static final int ZOOM = 2; // 放大

	private int mode = NONE;

	private PointF prev = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when an extra pointer went down, the base of the zoom ratio.
	 */
	private float dist = 1f;
	private float minScaleR;// 最小缩放比例
	private static final float MAX_SCALE = 1.5f;

	private float[] matrixValues = new float[9];
	private float rectHeight, rectWidth, deltaX, deltaY, scale;
	private int mapW, mapH, tagIndex, overlay, countOverlay;
	private RectF rect, rects[];
	private LinearLayout.LayoutParams linearLayoutParams;
	private AbsoluteLayout.LayoutParams absoluteLayoutParams;

	// 坐标点
	private ArrayList<Integer> arrX = new ArrayList<Integer>();
	/**
	 * Filled in one loop, so index i in arrX, arrY, arrOverlay, arrPlaceid, arrType and arrTitle
	 * describes one place; arrImage instead holds the map image id first, then each distinct icon
	 * image id.
	 */
	private ArrayList<Integer> arrY = new ArrayList<Integer>();
	private ArrayList<String> arrOverlay = new ArrayList<String>();
	private ArrayList<String> arrPlaceid = new ArrayList<String>();
	private ArrayList<String> arrType = new ArrayList<String>();
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private ArrayList<String> arrImage = new ArrayList<String>();
	private int countTouch = 0, overlayX, overlayY;
	private double firClick, secClick;

	/**
	 * sign says whether icons are shown, signBig enables matrix updates after the first touch,
	 * signNotExist records a needed image missing from the cache, and boolToggle flips on each
	 * toggle click.
	 */
	private boolean sign, signBig, signCenter, signNotExist, boolToggle;

	private ImageView img_map, img_toggle, ima_pos, img_overlays[];

	private String title, map;

	private ScrollForeverTextView titleName;

	private AbsoluteLayout alMap;

	private CustomProgressDialog prgBar;
	private MyHttpClient httpClient;
	private String token;
	private String server;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		initParams();
		initUI();

		signNotExist = false;
		// One missing bitmap is enough to start downloading all missing ones, so the check stops
		// at the first.
		count = arrImage.size();
		for (int i = 0; i < count; i++) {
			if (!bmCache
					.checkBmp(bmCache.getBitmap(arrImage.get(i), cxt),
							arrImage.get(i))) {
				signNotExist = true;
				break;
			}
		}
		if (signNotExist) {
			token = pre.getString("token", "");
			server = pre.getString("server", "");
			AsyncTaskPic asyncTaskPic = new AsyncTaskPic();
			asyncTaskPic.execute();
		} else {
			initMap();
		}
		// When the caller passes ispos, the position marker fades from opaque to transparent over
		// one second and back, repeating forever.
		if (getIntent().getBooleanExtra("ispos", false)) {
			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(1000);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			ima_pos = (ImageView) findViewById(R.id.imgView_pos);
			ima_pos.setAnimation(animation);
		}
	}

	private void initParams() {
		signCenter = true;
		if (sh > sw) {
			maxSide = sh;
			minSide = sw;
		} else {
			maxSide = sw;
			minSide = sh;
		}

		setSize = new SetSize(minSide, maxSide);
		hOverlay = setSize.getH(30);
		wOverlay = setSize.getW(hOverlay, 30f, 30f);
		overlay = setSize.getW(15);

		sign = true;
		dist = 1;
		intent = getIntent();
		title = intent.getStringExtra("title");
		map = intent.getStringExtra("imageid");
		arrImage.add(map);

		// Only places with non-blank x and y on this map are read; the title comes from the
		// chinese column when language is chn and from english otherwise.
		Cursor c = db
				.rawQuery(
						"select chinese, english, placetype.placetype, placeid, x, y, placetype.mapicon_imageid from place join placetype on placetype.placetypeid = place.placetypeid join translation on original = place.title join map on map.mapid = place.mapid where x != ' ' and y != ' ' and map.map_imageid = ?",
						new String[] { map });
		if (c.getCount() > 0) {
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				if (language.equals("chn"))
					arrTitle.add(c.getString(c.getColumnIndex("chinese")));
				else
					arrTitle.add(c.getString(c.getColumnIndex("english")));
				arrX.add(c.getInt(c.getColumnIndex("x")));
				arrY.add(c.getInt(c.getColumnIndex("y")));
				arrOverlay
						.add(c.getString(c.getColumnIndex("mapicon_imageid")));
				arrPlaceid.add(c.getString(c.getColumnIndex("placeid")));
				arrType.add(c.getString(c.getColumnIndex("placetype")));
			}

			// Distinct icon ids go after the map id, so the cache check and download cover each
			// icon once even when many places share a type.
			Cursor c2 = db
					.rawQuery(
							"select distinct placetype.mapicon_imageid from place join placetype on placetype.placetypeid = place.placetypeid join map on map.mapid = place.mapid where x != '' and y != '' and map.map_imageid = ?",
							new String[] { map });
			int count1 = c2.getCount();
			if (count1 > 0) {
				for (int i = 0; i < count1; i++) {
					c2.moveToPosition(i);
					arrImage.add(c2.getString(c2
							.getColumnIndex("mapicon_imageid")));
				}
			}
			c2.close();
		}
		c.close();
	}

	private void initUI() {
		titleName = (ScrollForeverTextView) findViewById(R.id.btn_titleName);
		titleName.setTextColor(getResources().getColor(R.color.white));
		titleName.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		titleName.setShadowLayer(3f, 2f, 2f,
				cxt.getResources().getColor(R.color.black2));
		titleName.setTextSize(DisplayUtil.px2sp(cxt, 40f));
		titleName.setText(title);
		alMap = (AbsoluteLayout) findViewById(R.id.alMap);
	}

	private void initMap() {
		img_map = (ImageView) findViewById(R.id.imgView_pic);
		img_map.setOnTouchListener(this);
		img_map.setImageBitmap(bmCache.getBitmap(map, cxt));

		// The map size is read from the cache right after the map bitmap loads; initOverlay and
		// minZoom both depend on it.
		mapW = bmCache.getWidth();
		mapH = bmCache.getHeight();
		initOverlay();

		if (rect == null)
			rect = new RectF(0, 0, mapW, mapH);
		else
			rect.set(0, 0, mapW, mapH);

		// Fit-to-screen scaling must come before center, which measures the scaled bounds.
		minZoom();
		center();
		img_map.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking drops the pointer index, so down and up events of any finger match these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			signBig = true;
			savedMatrix.set(matrix);
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// dist is stored even when the fingers are 10 pixels or less apart, but zoom mode
			// starts only above that.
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
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// The offset is the total movement since the down point, applied to savedMatrix,
				// so repeated moves do not add up.
				matrix.postTranslate(event.getX() - prev.x, event.getY()
						- prev.y);
				setOverlay();
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The ratio is relative to the spacing at pointer down: 100 pixels growing to
					// 150 gives 1.5, applied to savedMatrix around the midpoint.
					float tScale = newDist / dist;
					matrix.postScale(tScale, tScale, mid.x, mid.y);
					zoom();
					scale = tScale;
				}
			}
			break;
		}

		// Until the first ACTION_DOWN sets signBig, events leave the displayed matrix alone;
		// returning true keeps the rest of the gesture coming to this view.
		if (signBig)
			img_map.setImageMatrix(matrix);
		return true;
	}

	/**
	 * Maps the full bitmap bounds through the current matrix into rect, keeps that mapping in
	 * mapMatrix for the icons, and clears the shifts so callers set only the ones they need.
	 */
	private void setRect() {
		rect.set(0, 0, mapW, mapH);
		mapMatrix.set(matrix);
		mapMatrix.mapRect(rect);
		rectHeight = rect.height();
		rectWidth = rect.width();
		deltaX = deltaY = 0;
	}

	/**
	 * 执行放大缩小功能
	 */
	private void zoom() {
		// The scale is read once, so at most one of the two clamps applies per call.
		matrix.getValues(matrixValues);

		if (matrixValues[Matrix.MSCALE_X] < minScaleR) {
			// setScale drops any translation; each axis smaller than the screen is then centred,
			// e.g. a 1000-pixel-high result on a 1920 screen gets deltaY = (1920 - 1000) / 2 - 0 =
			// 460.
			matrix.setScale(minScaleR, minScaleR);
			setRect();
			if (rectHeight < sh)
				deltaY = (sh - rectHeight) / 2 - rect.top;
			if (rectWidth < sw)
				deltaX = (sw - rectWidth) / 2 - rect.left;
			if (deltaX != 0 || deltaY != 0)
				matrix.postTranslate(deltaX, deltaY);
		}
		if (matrixValues[Matrix.MSCALE_X] > MAX_SCALE) {
			// Above MAX_SCALE the scale is reset to 1.5 and moved to the top-left that rect held
			// from the previous setRect, keeping the map's earlier origin.
			matrix.setScale(MAX_SCALE, MAX_SCALE);
			deltaY = rect.top;
			deltaX = rect.left;
			matrix.postTranslate(deltaX, deltaY);
			setRect();
		}
		setOverlay();
	}

	/**
	 * 获得最小缩放比例值
	 */
	private void minZoom() {
		// The smaller screen-to-map ratio makes the whole map fit: a 2160x2000 map on a 1080x1920
		// screen gives min(0.5, 0.96) = 0.5. The matrix is scaled only when that is below 1, but
		// minScaleR stays the lower bound for zoom either way.
		minScaleR = Math.min((float) sw / mapW, (float) sh / mapH);

		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	private void center() {
		center(true, true);
	}

	/**
	 * 图片显示位置：全屏或放大（无黑边）
	 */
	protected void center(boolean horizontal, boolean vertical) {
		// Each axis smaller than the screen is centred; otherwise a gap at the start edge is
		// closed by shifting back, and one at the end edge by shifting forward, vertically against
		// the image view height and horizontally against sw.
		setRect();

		if (vertical) {
			if (rectHeight < sh) {
				deltaY = (sh - rectHeight) / 2 - rect.top;

			} else if (rect.top > 0) {
				deltaY = -rect.top;

			} else if (rect.bottom < sh) {
				deltaY = img_map.getHeight() - rect.bottom;
			}
		}
		if (horizontal) {
			if (rectWidth < sw) {
				deltaX = (sw - rectWidth) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < sw) {
				deltaX = sw - rect.right;
			}
		}

		if (deltaX != 0 || deltaY != 0)
			matrix.postTranslate(deltaX, deltaY);
		setOverlay();
	}

	/**
	 * 添加点覆盖层
	 */
	private void initOverlay() {
		// Icons are built only when there are places and every image is cached.
		if (arrX.size() > 0 && !signNotExist) {
			if (img_toggle == null) {
				img_toggle = setImg(R.id.img_toggle, R.drawable.on, 80, 37, Conf.LINEAR_LAYOUT,
						0, 0, 8, 8);

				img_toggle.setOnClickListener(onCilck);
				img_toggle.setVisibility(View.VISIBLE);
			}

			// Every child of alMap after the first is removed, so toggling off clears the icons
			// and toggling on rebuilds them without duplicates.
			count = alMap.getChildCount();
			if (count > 1)
				alMap.removeViews(1, count - 1);

			if (sign) {
				// set icon of exhibit objects
				countOverlay = arrX.size();
				img_overlays = new ImageView[countOverlay];
				rects = new RectF[countOverlay];

				// The cache's icon is set to icon_object while overlay bitmaps load and set back
				// to ic_launcher after the loop.
				bmCache.setIcon(R.drawable.icon_object);

				for (int i = 0; i < countOverlay; i++) {
					// create overlay component
					overlayX = arrX.get(i) - overlay;
					overlayY = arrY.get(i) - overlay;
					rects[i] = new RectF(overlayX, overlayY, mapW, mapH);

					img_overlays[i] = new ImageView(this);
					// The tag is the index into arrPlaceid and arrTitle that the click handler
					// reads back.
					img_overlays[i].setTag(i);
					img_overlays[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getTag() != null)
								tagIndex = Integer.valueOf(v.getTag().toString());

							// The activity's own intent is reused, so extras it arrived with
							// travel along with id and title.
							intent.putExtra("id", arrPlaceid.get(tagIndex));
							intent.putExtra("title", arrTitle.get(tagIndex));
							intent.setClass(cxt, ExhibitActivity.class);
							cxt.startActivity(intent);
							MapActivity.this.overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
					});

					// set overlay bitmap
					img_overlays[i].setImageBitmap(bmCache.getBitmap(
							arrOverlay.get(i), cxt));
					alMap.addView(img_overlays[i]);
				}

				bmCache.setIcon(R.drawable.ic_launcher);
			}
		}
	}

	/**
	 * 设置点覆盖层
	 */
	private void setOverlay() {
		if (arrX.size() > 0 && !signNotExist) {
			setRect();
			if (sign) {
				for (int i = 0; i < countOverlay; i++) {
					// set overlay layout
					overlayX = arrX.get(i) - overlay;
					overlayY = arrY.get(i) - overlay;
					rects[i].set(overlayX, overlayY, mapW, mapH);
					mapMatrix.mapRect(rects[i]);
					absoluteLayoutParams = new AbsoluteLayout.LayoutParams(
							wOverlay, hOverlay, (int) rects[i].left,
							(int) rects[i].top);
					img_overlays[i].setLayoutParams(absoluteLayoutParams);
				}
			}
		} else {
			// rect is still refreshed when no icons are shown, since zoom reads it.
			setRect();
		}
	}

	/**
	 * 两指距离
	 */
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers: points (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 确定两指中间位置
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * boolToggle starts false, so the first click takes the off branch and clears the icons; the
	 * next click rebuilds them, and setOverlay places them at the current zoom.
	 */
	private View.OnClickListener onCilck = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (boolToggle) {
				img_toggle.setImageBitmap(bmCache.getBitmap(R.drawable.on, cxt));
				sign = true;
				initOverlay();
				setOverlay();
			} else {
				img_toggle
						.setImageBitmap(bmCache.getBitmap(R.drawable.off, cxt));
				sign = false;
				initOverlay();
			}

			boolToggle = boolToggle ? false : true;
		}
	};

	private final class AsyncTaskPic extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Called here to dismiss the progress dialog.
			onCancelled();
			count = arrImage.size();
			// The check is repeated after the download; if any image is still missing,
			// signNotExist stays true, which keeps initOverlay from adding icons, though the map
			// is still shown.
			for (int i = 0; i < count; i++) {
				if (!bmCache.checkBmp(
						bmCache.getBitmap(arrImage.get(i), cxt),
						arrImage.get(i))) {
					signNotExist = true;
					break;
				} else
					signNotExist = false;
			}
			initMap();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The dialog is created and shown only once.
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();

			if (prgBar != null && prgBar.isShowing()) {
				prgBar.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Each missing image is requested from the server with its id and the stored token and
			// saved to the cache directory; a failed download is printed and the loop moves on to
			// the next image.
			httpClient = new MyHttpClient();
			count = arrImage.size();
			for (int i = 0; i < count; i++) {
				if (!bmCache.checkBmp(
						bmCache.getBitmap(arrImage.get(i), cxt),
						arrImage.get(i))) {
					String url = server + "/tess/api/ips.php?getimagefile="
							+ arrImage.get(i) + "&token=" + token;
					try {
						DownloadDB
								.downImageFile(
										url,
										arrImage.get(i),
										"/data/data/ixmeria.museum.belmerix.net.cn/cache/",
										httpClient);
						// The index is published, but onProgressUpdate only calls super.
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}
}
