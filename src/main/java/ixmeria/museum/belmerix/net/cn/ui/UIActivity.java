/*
 * Base activity that the screens here extend. On create it fills shared fields (context, screen
 * size, scaling helpers, bitmap cache, default preferences, database) and then offers builders
 * that size, style and lay out views in screen-scaled units. Each builder works in two steps that
 * share state: a *Common helper finds or creates the view and calls setWidthAndHeight, which
 * stores the scaled size in the fields w and h; then a setLayoutParams overload wraps w and h in
 * LinearLayout or FrameLayout params. Because w and h are fields, every builder call overwrites
 * them. The class also handles the back key, logs lifecycle events and releases bitmaps on
 * destroy.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.belmerix.expo.db.MyDatabase;
import cn.net.belmerix.service.MainService;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetLayoutParams;
import ixmeria.museum.belmerix.net.cn.SetSize;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;

/**
 * 自定义UI
 * 封装控件
 */
public class UIActivity extends Activity {
	
	/**
	 * Static, so it is shared by all activities; initPar sets it to "chn" on every create.
	 */
	public static String language;
	
	public LinearLayout.LayoutParams LLLP;
	/**
	 * Holds the last bitmap decoded by setImgCommon or setImgCommonSrc. Each decode replaces it,
	 * and onDestroy releases only the bitmap held here.
	 */
	public Bitmap bm;
	public ContentValues cv;
	/**
	 * w and h hold the last size computed by setWidthAndHeight and are read by the setLayoutParams
	 * overloads.
	 */
	public int w,h,getW,getH;
	public View view;
	public ImageView img;
	public Intent intent;
	public Class<?> intentClass;
	public SetLayoutParams setParams;
	public String TAG = this.getClass().getSimpleName();
	/**
	 * Set in initPar from the MyDatabase singleton; subclasses open their own DbHelper database
	 * only when it is still null.
	 */
	public SQLiteDatabase db;
	public Cursor c;
	public Context cxt;//值为每一个Activity。
	public File fPath;
	public BitmapCache bmCache;
	public SharedPreferences pre;
	public Animation rotateAnim;
	/**
	 * Screen size in pixels taken in initPar, used as the base for SetSize scaling.
	 */
	public int sw,sh;
	public SetSize setSize;
	public MyHttpClient httpClient;
	public PowerManager.WakeLock wakeLock;
	public PowerManager pm;
	public int count;
	public FrameLayout.LayoutParams FLLP;
	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i(TAG,"onBackPressed");
	}
	/**
	 * 按下返回键：HomeActivity弹出退出对话框，其他页面关闭当前页面
	 * 防止用户连续是两次返回，
	 * event.getRepeatCount(),连续快速点击为大于0的int,连续点击时间间隔太长也是0
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG,"onKeyDown");
		boolean b;
		// A held key gives repeat counts above 0, and those events fall through to super.
		// Returning true marks the first back event as handled.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(cxt.getClass().getSimpleName().equals("HomeActivity")){
				MyDialog.dialogExit(cxt,R.string.dialog_exit).show();
			}else{
				finish();
				overridePendingTransition();
			}
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestory");
		super.onDestroy();
		// The wake lock is released and cleared only when the home activity is destroyed; other
		// screens leave it alone.
		if(cxt.getClass().getSimpleName().equals("HomeActivity")){
			if(wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
				wakeLock = null;
			}
		}
		release(bm);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		initPar();
	}
	public void initPar() {
		// cxt has to be set first, because onKeyDown, onDestroy and the builders all read it.
		cxt = this;
	    Log.i("log", cxt.getClass().getSimpleName());
		getWindow().setFormat(PixelFormat.RGBA_8888);//出清抖动
		DisplayMetrics displayMerics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMerics);
		sw = displayMerics.widthPixels;
		sh = displayMerics.heightPixels;
		System.out.println("sw:"+sw+",sh:"+sh);
		setSize = new SetSize(sw,sh);
		setParams = new SetLayoutParams(setSize);
		bmCache = BitmapCache.getInstance();
		pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		language = "chn";
		if(db == null){
			db = MyDatabase.getInstance(this);
		} 
		intent = new Intent();
	    
	}
	
	/**
	 * Loads the rotate animation once and gives it a linear interpolator so it turns at constant
	 * speed; later calls reuse it.
	 */
	public void initRotateAnim(){
		if(rotateAnim == null){
			rotateAnim = AnimationUtils.loadAnimation(cxt, R.anim.rotate);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnim.setInterpolator(lir);
		}
	}
	public void overridePendingTransition() {
		this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
	public void release(Bitmap bm){
		// Recycles the bitmap only if it is non-null and not already recycled, then clears the
		// shared cache and asks the runtime to run finalizers and a collection.
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
		}
		bmCache.clearCache();
		System.runFinalization();
		System.gc();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Takes the single top task only to log which activity is in front; get(0) needs the
		// returned list to be non-empty.
		ActivityManager.RunningTaskInfo rti = am.getRunningTasks(1).get(0);
		String className = rti.topActivity.getClassName();
		Log.i("UIActivity", className);
	}
	
	/**
	 * 设置文字
	 * id 设置控件的id值
	 * color 设置文字颜色 id值
	 * strId 设置文字资源id值
	 * drawable 设置文字框背景
	 * size 文字大小
	 * width
	 * height
	 * setLayoutParams 设置父控件的样式
	 * center 文字是否居中对齐
	 * @return 设置好布局和文字属性的TextView
	 */
	public TextView setTxt(int id,int color,int strId,int drawable,int size,int width,int height,int setLayoutParams,boolean center){
		TextView txt = null;
		txt = setTxtCommon(txt, id, color, drawable, size, width, height, center);
		txt = (TextView) setLayoutParams(txt,setLayoutParams);
		// A strId of -1 skips setting text, so the view keeps whatever text the layout gave it.
		if(strId != -1){
			txt.setText(getResources().getString(strId));
		}
		return txt;
	}
	
	public TextView setTxt(int id,int color,String string,int drawable,int size,int width,int height,int setLayoutParams,boolean center){
		TextView txt = null;
		txt = setTxtCommon(txt, id, color, drawable, size, width, height, center);
		txt = (TextView) setLayoutParams(txt,setLayoutParams);
		// Unlike the resource-id overload, this one always sets the text.
		txt.setText(string);
		return txt;
	}
	/**
	 * 设置文字
	 * id 设置控件的id值
	 * color 设置文字颜色 id值
	 * string 设置文字内容了
	 * drawable 设置文字框背景
	 * size 文字大小
	 * width
	 * height
	 * setLayoutParams 设置父控件的样式
	 * center 文字是否居中对齐
	 * @return 设置好布局和文字属性的TextView
	 */
	public TextView setTxt(int id,int color,String string,int drawable,int size,int width,int height,int setLayoutParams,boolean center,int left,int top,int right,int bottom){
		TextView txt = null;
		txt = setTxtCommon(txt, id, color, drawable, size, width, height, center);
		// Margins are scaled through setSize: left and right as widths, top and bottom as heights.
		txt = (TextView) setLayoutParams(txt,setLayoutParams,left,top,right,bottom);
		txt.setText(string);
		return txt;
	}
	public TextView setTxt(int id,int color,int strId,int drawable,int size,int width,int height,int setLayoutParams,boolean center,int left,int top,int right,int bottom){
		TextView txt = null;
		txt = setTxtCommon(txt, id, color, drawable, size, width, height, center);
		txt = (TextView) setLayoutParams(txt,setLayoutParams,left,top,right,bottom);
		if(strId != -1){
			txt.setText(getResources().getString(strId));
		}
		return txt;
	}
	
	private TextView setTxtCommon(TextView txt,int id,int color,int drawable,int size,int width,int height,boolean center){
		// An id of -1 creates a new TextView with no parent; otherwise the id must name a view in
		// the current content view.
		if(id != -1){
			txt = (TextView) findViewById(id);
		}else{
			txt = new TextView(this);
		}
		
		if(drawable != -1){
			txt.setBackgroundResource(drawable);
		}
		if(center){
			txt.setGravity(Gravity.CENTER);
		}	
		txt.setTextColor(getResources().getColor(color));
		// size is given in pixels and converted to sp before it is applied.
		txt.setTextSize(DisplayUtil.px2sp(this, size));
		
		// Only stores the scaled size in w and h for the setLayoutParams call that follows; it
		// does not touch the TextView itself.
		setWidthAndHeight(width, height);
		return txt;
	}
	
	/**
	 * 
	 * @param id 如果控件id值为-1，则new ImageView
	 * @param drawable 设置图像
	 * @param width 设置图像的width
	 * @param height 设置图像的height
	 * @param setLayoutParams 1为设置父容器为LinearLayout.LayoutParams()，2为设置父容器为new FrameLayout.LayoutParams()
	 * @return 
	 */
	public ImageView setImg(int id,int drawable,int width,int height,int setLayoutParams){
		return (ImageView) setLayoutParams(setImgCommon(id, drawable, width, height),setLayoutParams);
	}
	public ImageView setImgSrc(int id,int drawable,int width,int height,int setLayoutParams){
		return (ImageView) setLayoutParams(setImgCommonSrc(id, drawable, width, height),setLayoutParams);
	}
	
	/**
	 * 
	 * @param id 如果控件id值为-1，则new Button
	 * @param strId 设置Btn 文字
	 * @param drawable 设置图像
	 * @param width 设置图像的width
	 * @param height 设置图像的height
	 * @param setLayoutParams 1为设置父容器为LinearLayout.LayoutParams()，2为设置父容器为new FrameLayout.LayoutParams()
	 * @return 
	 */
	public Button setBtn(int id,int strId,int color,int drawable,int size,int width,int height,int setLayoutParams){
		return (Button) setLayoutParams(setBtnCommon(id, strId,color, drawable,size, width, height),setLayoutParams);
	}
	
	// 同setImg，另外设置外边距
	public ImageView setImg(int id,int drawable,int width,int height,int setLayoutParams,int left,int top,int right,
			int bottom){
		return (ImageView) setLayoutParams(setImgCommon(id, drawable, width, height),setLayoutParams,left,top,right,bottom);
	}
	public ImageView setImgSrc(int id,int drawable,int width,int height,int setLayoutParams,int left,int top,int right,
			int bottom){
		return (ImageView) setLayoutParams(setImgCommonSrc(id, drawable, width, height),setLayoutParams,left,top,right,bottom);
	}
	
	
	private ImageView setImgCommon(int id,int drawable,int width,int height){
		ImageView img;
		if(id != -1){
			img = (ImageView) findViewById(id);
		}else{
			img = new ImageView(cxt);
		}
		if(drawable != -1){
			// Decodes the raw resource and replaces the reference held in bm.
			bm = BitmapFactory.decodeStream((cxt.getResources().openRawResource(drawable)));
			img.setImageBitmap(bm);
		}
		// FIT_XY stretches the image to fill its bounds; setImgCommonSrc differs only in using
		// FIT_END.
		img.setScaleType(ScaleType.FIT_XY);
		setWidthAndHeight(width, height);
		return img;
	}
	
	private ImageView setImgCommonSrc(int id,int drawable,int width,int height){
		ImageView img;
		if(id != -1){
			img = (ImageView) findViewById(id);
		}else{
			img = new ImageView(cxt);
		}
		if(drawable != -1){
			bm = BitmapFactory.decodeStream((cxt.getResources().openRawResource(drawable)));
			img.setImageBitmap(bm);
		}
	
		img.setScaleType(ScaleType.FIT_END);
		setWidthAndHeight(width, height);
		return img;
	}
	
	private Button setBtnCommon(int id,int strId,int color,int drawable,int size,int width,int height){
		Button btn;
		if(id != -1){
			btn = (Button) findViewById(id);
		}else{
			btn = new Button(cxt);
		}
		// Text, size and color are applied only when a string id is given; a button with strId -1
		// keeps its existing text styling.
		if(strId != -1){
			btn.setText(cxt.getResources().getString(strId));
			btn.setTextSize(DisplayUtil.px2sp(cxt, size));
			btn.setTextColor(getResources().getColor(color));
		}
		
		if(drawable != -1){
			btn.setBackgroundResource(drawable);
		}
		setWidthAndHeight(width, height);
		return btn;
	}
	/**
	 * 
	 * @param id 控件id值
	 * @param drawable 设置背景图像
	 * @param width 图像width
	 * @param height 图像height
	 * @param setLayoutParams 1为设置父容器为LinearLayout.LayoutParams()，2为设置父容器为new FrameLayout.LayoutParams()
	 * @return
	 */
	public LinearLayout setLinearLayout(int id,int drawable,int width,int height,int setLayoutParams){
		// There is no -1 case here, so id must name an existing LinearLayout.
		LinearLayout ll = (LinearLayout) findViewById(id);
		if(drawable != -1){
			ll.setBackgroundResource(drawable);
		}
		setWidthAndHeight(width, height);
		return (LinearLayout) setLayoutParams(ll,setLayoutParams);
	}
	public void setPadding(View view, int left, int top, int right, int bottom) {
		view.setPadding(setSize.getW(left), setSize.getH(top), setSize.getW(right), setSize.getH(bottom));
	}
	private View setLayoutParams(View view, int setLayoutParams) {
		// Any value other than the two Conf constants leaves the view's layout params unchanged.
		if(setLayoutParams == Conf.LINEAR_LAYOUT){
			view.setLayoutParams(new LinearLayout.LayoutParams(w,h));
		}else if(setLayoutParams == Conf.FRAME_LAYOUT){
			view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
		}
		return view;
	}
	private View setLayoutParams(View view,int setLayoutParams, int left, int top, int right, int bottom) {
		if(setLayoutParams == Conf.LINEAR_LAYOUT){
			LLLP = new LinearLayout.LayoutParams(w,h);
			LLLP.setMargins(setSize.getW(left), setSize.getH(top),
					setSize.getW(right), setSize.getH(bottom));
			view.setLayoutParams(LLLP);
		}else if(setLayoutParams == Conf.FRAME_LAYOUT){
			FLLP = new FrameLayout.LayoutParams(w,h);
			FLLP.setMargins(setSize.getW(left), setSize.getH(top),
					setSize.getW(right), setSize.getH(bottom));
			view.setLayoutParams(FLLP);
		}
		
		return view;
	}
	
	/**
	 * 设置长宽值，宽高都大于0时由高度和原宽高计算宽度
	 * @param width 
	 * @param height
	 */
	private void setWidthAndHeight(int width, int height){
		// When both sides are positive, the height is scaled first and setSize derives the width
		// from that scaled height and the given width/height pair. Example: setTxt with width -1
		// and height 70 takes the else branch, where each side is scaled on its own.
		if(width > 0 && height > 0){
			h = setSize.getH(height);
			w = setSize.getW(h, width,height);
		}else{
			w = setSize.getW(width);
			h = setSize.getH(height);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
	}
	
	/**
	 * Same lazy load as initRotateAnim; whichever runs first fills rotateAnim.
	 */
	public void setRotateAnim() {
		if(rotateAnim == null){
			rotateAnim = AnimationUtils.loadAnimation(cxt, R.anim.rotate);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnim.setInterpolator(lir);
		}
	}
	
	public void startMainService() {
		Intent intent = new Intent(this,MainService.class);
		startService(intent);
	}
}
