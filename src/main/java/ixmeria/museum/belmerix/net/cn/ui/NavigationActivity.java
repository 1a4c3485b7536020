/*
 * Runs a museum tour screen that pages through rooms read from the local database, using three
 * inflated room views (InitRoom slots) that are refilled as the visitor moves, with page i mapped
 * to slot i % 3. init loads parallel per-room lists for title, description, image, type, id,
 * collect flag, provider, audio file and saved audio position. onCreate then starts background
 * image and audio downloads and posts message 1 to mHandler, which builds the pager and progress
 * indicator and schedules a 2-second Timer poll. Page changes, the arrow buttons and the back key
 * all move the shared count, refill neighbouring slots and call getAudio. getAudio rebuilds the
 * static MediaPlayer for the current room, while updateThread polls playback every 100 ms. In auto
 * mode the poll asks GetMap for the visitor's place, and message 5 jumps forward to that room.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetFileUri;
import ixmeria.museum.belmerix.net.cn.GetMap;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.InitRoom;
import ixmeria.museum.belmerix.net.cn.MySeekBar;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetLayoutParams;
import ixmeria.museum.belmerix.net.cn.SetSize;
import ixmeria.museum.belmerix.net.cn.TimeWidget;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on inherited fields such as cxt, pre, db, c, bmCache, setSize, setParams, sw, sh, intent,
 * language, httpClient, rotateAnim, getH and getW, none of which are declared here.
 */
public class NavigationActivity extends UIActivity {
	
	private FrameLayout fLayout;// 子layout
	private LinearLayout llTitle;// 标题layout
	private LinearLayout.LayoutParams layoutParams;// 用于设定大小等的布局
	private LinearLayout.LayoutParams linearLayoutParams;

	private LayoutAnimationController controller;
	private Animation myAnimation_Out;
	private ViewPager mViewPager;// 用来放置界面切换
	private ViewPagerAdapter myAdapter;// 适配器
	/**
	 * Holds the three room views in slot order; the adapter returns mListViews.get(page % size),
	 * so page 4 shows the view of slot 1.
	 */
	private static List<View> mListViews;
	/**
	 * Sized to match sum = 3, the number of room slots created in init.
	 */
	private View[] views = new View[3];
	private LayoutInflater mInflater;
	private Button right;// viewpager中的前进按钮
	private Button left;// viewpager中的后退按钮
	public static Button btnMusic;// 播放按钮
	private LinearLayout ll_music;
	private LinearLayout ll_gif,ll_txt;
	private LinearLayout ll_auto;
	private TextView txt_err;
	private TextView txt_auto;
	private TextView txt_auto_title;// 语音
	private ImageView ivWiFi;// WiFi图标
	private LinearLayout progressLL;// 放置进度指示器的LL
	/**
	 * One LinearLayout per row of at most lenSingle dots, used only when there are 40 rooms or
	 * fewer.
	 */
	private LinearLayout []progressRows;// 进度指示器，分多行
	private LinearLayout.LayoutParams smallIconParams;// 小指示器图标的布局参数
	private LinearLayout.LayoutParams bigIconParams;// 大指示器图标的布局参数
	/**
	 * Gap that spreads lenSingle dots evenly across rowWidth; half of it is set as the left and
	 * right margin of each dot.
	 */
	private int smallDistance;// 小指示器图标Margins的距离
	private int bigDistance;
	private int rowWidth;// 进度指示器每行的宽度
	/**
	 * Number of indicator dots per row, derived from len in initProgressBtns.
	 */
	private int lenSingle;// 横排最多数量
	private SeekBar seekBar;// 随歌曲进度变化的进度条
	private SeekBar bar;// 翻页进度条
	private ImageView []ivArray;

	private TimeWidget time;
	private Timer timer;
	private TimerTask pollTask;
    
	/**
	 * 提示图标
	 */
	public ImageView img_loading;// 自动讲解
	public ImageView img_loading_auto;// 自动讲解

	private Drawable checkboxDrawable;
	private int autoHeight;
	private int autoWidth;

	private Drawable background;
	private Bitmap bm;
	/**
	 * Static, so it is shared with every other instance; updateThread treats "player stopped while
	 * isPlaying is true" as the end of a track.
	 */
	public static boolean isPlaying = true;// 用于判断是否在播放音频
	/**
	 * While false, updateThread skips its playback checks; pausing by hand and manual page changes
	 * clear it.
	 */
	public static boolean signPause = true;
	private int pos;// 记录播放位置
	private int oldPos;
	/**
	 * A single static player shared across instances; getAudio releases and recreates it per room,
	 * and onDestroy releases it only from the owning instance.
	 */
	public static MediaPlayer player;
	/**
	 * Set in onCreate, so an older instance being destroyed after a newer one was created leaves
	 * the newer one's player alone.
	 */
	private static NavigationActivity owner;// 最近创建的界面，静态player归它所有
	private int len;// 进度指示图标的数量
	private boolean signAnim;// 标记动画是否已执行
	private boolean signQuestion;// 标记是否有问题
	private boolean signHide;// 标记是否隐藏
	/**
	 * True once count has reached the last room, so the next right-arrow press leaves for
	 * SurveyActivity instead of paging.
	 */
	private boolean sign2 = true;// 标记在最后一页时是否触发左右按钮的点击事件
	public static boolean signPlay;// 标记音频是否播放了
	/**
	 * Reflective handle on ViewPager's private scroller, replaced in initRoom by a
	 * FixedSpeedScroller.
	 */
	private Field mScroller;// 设置viewpager切换动画
	private InitRoom[] rooms;// 管理房间的类
	private int sum;// 放置房间的数量
	/**
	 * Index of the room last selected or last matched by the location poll; getCount only switches
	 * rooms when a match is beyond it.
	 */
	private int countOld = -1;// 保存上一次的id
	private ArrayList<String> titleArray = new ArrayList<String>();// 保存title
	private ArrayList<String> descriptionArray = new ArrayList<String>();// 保存description
	private ArrayList<String> imageArray = new ArrayList<String>();// 保存图片的路径
	private ArrayList<String> typeArray = new ArrayList<String>();// 保存类型type
	private ArrayList<Integer> idArray = new ArrayList<Integer>();// 保存id
	private ArrayList<Integer> collectArray = new ArrayList<Integer>();// 保存是否被收藏
	private ArrayList<String> providerArray = new ArrayList<String>();// 保存提供者
	/**
	 * Audio file ids that MediaPlayer could not open during init; FileAsyncTask downloads only
	 * these, and its progress index n refers to this list.
	 */
	private ArrayList<String> newFileArray = new ArrayList<String>();
	private ArrayList<String> fileArray = new ArrayList<String>();// 保存路径
	/**
	 * Saved playback position in milliseconds per room index, restored with seekTo when a room's
	 * audio is resumed.
	 */
	private ArrayList<Integer> posArray = new ArrayList<Integer>();// 音频播放位置
	private WifiManager wifi;//获取手机WIFI信息
	private WifiInfo wifiInfo;
	private WifiConfiguration wc;
	private boolean musicNull;// 判断音频是否为空
	/**
	 * 当前自动讲解的房间ID
	 */
	private int currId = -1;
	/**
	 * Location client built from the stored server and token; its checkUser result drives auto
	 * mode.
	 */
	private GetMap gm;
	private String getMap[];
	
	private boolean bool = true;

	// 当前房间索引
	private int count;
	/**
	 * Page index seen by the previous onPageSelected, or -1 before the first; the difference
	 * decides which neighbour slot to prefill.
	 */
	private int argOld = -1;
	
	private CustomProgressDialog prgBar;
	/**
	 * 加载用的进度条
	 */
	private ProgressDialog progressBar;
	
	// 用以保存需要加载的图片
	private Bitmap[] bmArray = new Bitmap[2];
	/**
	 * Read from preferences in init and put into every download URL and the GetMap client.
	 */
	private String server, token;
	
	private boolean signAuto;// 是否在自动讲解中
	/**
	 * boolDownload becomes true when an image arrives while count is 0, after which arriving
	 * images for indices 0 to 2 go straight into their slots.
	 */
	private boolean boolDownload, boolDownload2;// 用于判断加载中
	private boolean sign;// 最后一个房间时才为true
	private boolean signSbarTouch = true;// seekbar未被拖动时为true
	/**
	 * Decides whether onRestart replays the layout animation, and is passed as the "sign" extra to
	 * the loading screen.
	 */
	private boolean signLoading;
	public static String errInfo2 = "";
	public String errInfo;// 保存显示到文本框的消息字符串
	private String image, info;// 保存图片
	private int placeid;// 保存地点id
	private String ssid;//要连接的wifi熱點名稱
	private String ssidString;//语言包中存放的wifi名稱
	private int imageid;// 保存图片id
	private File fPath;// 音频文件路径
	private File refPath;
	private String path;// 保存音频路径值
	
	private Thread thread;
	/**
	 * Gates both the Timer poll and MyDownTimer; onPause clears it and onRestart and onCreate set
	 * it again.
	 */
	private boolean signTime = true;// 用于判断是否执行时间线程中的run()
	private final int SECOND = 10;
	
	/**
	 * Both are Runnables whose run is called directly on the UI thread; neither is started as a
	 * Thread.
	 */
	private InitViewThread treadInitView;
	private DownloadInfoThread tread;
	private boolean signNull = true;
	private boolean signWifi = true;
	private boolean signPlayPuase = false;
	/**
	 * signPlayCount counts polls in which the player position did not move from oldPlayPos.
	 */
	private int signPlayCount = 0, oldPlayPos = 0;
	
	// 日志
	final String TAG = "NavigationActivity";
	
	/**
	 * 设置进度条
	 */
	public void initProgressBtns() {
		// Builds the previous and next buttons and the room indicator: more than 40 rooms get a
		// seek bar, and fewer get rows of dot images with one enlarged dot.
		progressLL = (LinearLayout) findViewById(R.id.progressLL);
		progressLL.setLayoutParams(setParams.setLLLPs(LayoutParams.MATCH_PARENT, 155));
		
		// 下一步按钮
		right = (Button) findViewById(R.id.rightBtn);
		// 上一步按钮
		left = (Button) findViewById(R.id.leftBtn);
		background = cxt.getResources().getDrawable(R.drawable.right_btn_selector);
		right.setBackgroundDrawable(background);
		background = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
		left.setBackgroundDrawable(background);
		// On the first room the back button starts with its disabled image.
		if (count == 0) {
			background = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(background);
		}
		// Both buttons share one LayoutParams scaled by setSize from a 130 by 130 base, with
		// scaled margins added by setMargins.
		getH = setSize.getH(130);
		getW = setSize.getW(getH, 130, 130);
		
		linearLayoutParams = new LinearLayout.LayoutParams(
				getW, 
				getH);
		setMargins(linearLayoutParams, 10, 0, 10, 5);
		
		right.setLayoutParams(linearLayoutParams);
		right.setOnClickListener(myListener);
		
		left.setLayoutParams(linearLayoutParams);
		left.setOnClickListener(myListener);

		// One dot per room, so len equals the number of rooms loaded in init.
		ivArray = new ImageView[idArray.size()];
		len = ivArray.length;

		// Chooses dots per row so that rows stay about even, for example len 7 gives 7, len 10
		// gives 10, len 15 gives 8, len 29 gives (29 + 1) / 3 + 1 = 11, and len 35 gives 34 / 4 +
		// 1 = 9. For more than 40 rooms lenSingle is left unchanged, because the seek bar is used
		// instead.
		if (len <= 10) {
			lenSingle = len % 10;
			if (lenSingle == 0) {
				lenSingle = 10;
			}
		} else if (len <= 20) {
			if (len % 2 == 0) {
				lenSingle = len / 2;
			} else {
				lenSingle = (len - 1) / 2 + 1;
			}
		} else if (len <= 30) {
			if (len % 3 == 0) {
				lenSingle = len / 3;
			} else if ((len - 1) % 3 == 0) {
				lenSingle = (len - 1) / 3 + 1;
			} else if ((len + 1) % 3 == 0) {
				lenSingle = (len + 1) / 3 + 1;
			}
		} else if (len <= 40) {
			if (len % 4 == 0) {
				lenSingle = len / 4;
			} else {
				lenSingle = (len - 1) / 4 + 1;
			}
		}

		bar = (MySeekBar) findViewById(R.id.seekBar);
		background = cxt.getResources().getDrawable(R.drawable.seekbar_color);
		bar.setProgressDrawable(background);
		background = cxt.getResources().getDrawable(R.drawable.seekbar_thumb);
		bar.setThumb(background);
		// With more than 40 rooms the seek bar stands in for the dots, with max len and progress
		// set to the current room index.
		if (len > 40) {
			bar.setLayoutParams(setParams.setLLLPs(290, LayoutParams.WRAP_CONTENT));
			bar.setMax(len);
			bar.setProgress(count);

		} else {
			// In the dot case the seek bar is shrunk to zero size, so the later
			// setVisibility(VISIBLE) does not show it.
			bar.setLayoutParams(setParams.setLLLP(0, 0));
			bar.setVisibility(View.INVISIBLE);
			rowWidth = setSize.getW(255);

			// Example: if rowWidth is 255 and each small dot is 15 wide with 10 per row, the gap
			// is (255 - 150) / 11 = 9, split as 4 on each side.
			smallDistance = (rowWidth - setSize.getW(15) * lenSingle)
					/ (lenSingle + 1);
			bigDistance = (rowWidth - setSize.getW(27) * lenSingle)
					/ (lenSingle + 1);

			// The row count is the ceiling of len / 10, so 25 rooms give 3 rows and 30 rooms give
			// 3 rows, while lenSingle decides where each row ends.
			int sum = len / 10;
			if (len % 10 == 0) {
				progressRows = new LinearLayout[sum];
			} else {
				progressRows = new LinearLayout[sum + 1];
			}
			for (int i = 0; i < progressRows.length; i++) {
				progressRows[i] = new LinearLayout(this);
				progressRows[i].setOrientation(LinearLayout.HORIZONTAL);
				progressRows[i].setLayoutParams(setParams.setLLLP(rowWidth,
						setSize.getH(25)));
				progressRows[i].setGravity(Gravity.CENTER);
			}

			if (len < 10) {
				if (progressRows.length > 0) {
					progressRows[0].setGravity(Gravity.CENTER);
				}
			}

			smallIconParams = new LinearLayout.LayoutParams(setSize.getW(15),
					setSize.getH(15));

			bigIconParams = new LinearLayout.LayoutParams(setSize.getW(25),
					setSize.getH(25));
			int countLLs = 0;
			for (int i = 0; i < len; i++) {
				ivArray[i] = new ImageView(cxt);

				ivArray[i].setScaleType(ScaleType.FIT_XY);

				// All dots share the two LayoutParams objects, so setting the margins once applies
				// them to every dot.
				updateProgressMargins();

				// Dot 0 is drawn as the current one whatever count is; the highlight follows count
				// only after updateIVBG runs.
				if (i != 0) {
					ivArray[i].setImageBitmap(bmCache.getBitmap(
							R.drawable.progress_off, cxt));
					ivArray[i].setLayoutParams(smallIconParams);
				} else {
					ivArray[i].setImageBitmap(bmCache.getBitmap(
							R.drawable.progress_on, cxt));
					ivArray[i].setLayoutParams(bigIconParams);
				}

				// A new row starts every lenSingle dots; with lenSingle 8, dots 0 to 7 fill row 0
				// and dot 8 starts row 1.
				if (i % lenSingle == 0 && i != 0) {
					countLLs ++;
				}
				progressRows[countLLs].addView(ivArray[i]);
			}

			for (LinearLayout ll : progressRows) {
				progressLL.addView(ll);
			}
			setBmRecycled();
		}
		
		// The bar is made visible here in both cases, but in the dot case it was given zero size
		// above.
		right.setVisibility(View.VISIBLE);
		left.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置归档用的Bitmap回收
	 */
	private void setBmRecycled() {
		// Drops the bm reference when it holds a bitmap that is not marked recycled.
		if (bm != null) {
			if (!bm.isRecycled()) {
				bm.isRecycled();
				bm = null;
			}
		}
	}

	/**
	 * 更新进度条的背景
	 */
	public void updateIVBG() {
		// Gives the dot at count the large "on" image and all other dots the small "off" image; if
		// count equals len, for example after the last step, no dot is highlighted.
		updateProgressMargins();
		for (int i = 0; i < ivArray.length; i++) {
			if (count != i) {
				ivArray[i].setImageBitmap(bmCache.getBitmap(
						R.drawable.progress_off, cxt));
				ivArray[i].setLayoutParams(smallIconParams);
			} else {
				ivArray[i].setImageBitmap(bmCache.getBitmap(
						R.drawable.progress_on, cxt));
				ivArray[i].setLayoutParams(bigIconParams);
			}
		}
	}
	
	private void updateProgressMargins() {
		// When the shared params, context or cache are missing, initProgressBtns builds them
		// instead; in its 40-or-fewer branch it creates smallIconParams before its loop calls back
		// here.
		if (smallIconParams != null && cxt != null && bmCache != null) {
			smallIconParams.setMargins(smallDistance / 2, 0, smallDistance / 2,
					0);
			bigIconParams.setMargins(bigDistance / 2, 0, bigDistance / 2, 0);
		} else {
			initProgressBtns();
			Log.e(TAG, "sLLP is null");
		}
	}

	private void initRoom(){
		// Starts the animation flag as true; setListView toggles it after each slot fill.
		signAnim = true;
		Log.i(TAG, "init rooom mlistViewsize:" + mListViews.size());
		
		// The adapter must be attached before initAutoUIOff or initAutoUIOn call setCurrentItem.
		myAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(myAdapter);
		
        // Swaps ViewPager's private scroller for FixedSpeedScroller so page changes animate at a
        // fixed pace; if reflection fails, the exceptions are swallowed and the default scroller
        // stays.
        try {  
            // 通过class文件去得到mScroller属性
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            // 设置mScroller的访问权限
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller( 
            		mViewPager.getContext(), null );
            // 在viewPager中设置这个属性值
            mScroller.set(mViewPager, scroller);  
        } catch ( NoSuchFieldException e ) { 
        	
        } catch (IllegalArgumentException e) {  
            
        } catch (IllegalAccessException e) {  
           
        }
        
        // The indicator needs idArray, which init has already filled, and count, which sets the
        // back-button image.
        initProgressBtns();
        
        //若不是自动讲解
		if (!signAuto) {
            initAutoUIOff();
		} else {
			initAutoUIOn();
		}
	}
	
	private void show(boolean sign){
		// 非自动讲解
		if(!sign){
			progressLL.setVisibility(View.VISIBLE);// 显示滑动按钮
			left.setVisibility(View.VISIBLE);// 显示后退键
			right.setVisibility(View.VISIBLE);// 显示前进键
			if(ll_auto!=null){
				ll_auto.setVisibility(View.GONE);// 自动讲解的提示图标隐藏
				if(rotateAnim!=null){
					rotateAnim.cancel();
				}
			}
		} else {//自动讲解
			// 隐藏加载圈圈
			if(prgBar.isShowing()){
				prgBar.dismiss();
			}
			setAuto();
			progressLL.setVisibility(View.GONE);// 滑动按钮隐藏
			left.setVisibility(View.GONE);// 后退键隐藏
			right.setVisibility(View.GONE);// 前进键隐藏
		}
	}
	
	private void setAuto(){
		txt_auto.setVisibility(View.VISIBLE);// 显示自动讲解文本
		// 自动讲解的图标
		if(ll_auto==null){
			ll_auto = (LinearLayout) findViewById(R.id.ll_auto);
			linearLayoutParams = setParams.setLLLPs(LayoutParams.MATCH_PARENT, 200);
			ll_auto.setLayoutParams(linearLayoutParams);
			ll_auto.setPadding(0, setSize.getH(20), 0, 0);
			img_loading = (ImageView) findViewById(R.id.img_loading);
			//设置下载等待动画
			initRotateAnim();
			img_loading = setImg(R.id.img_loading, R.drawable.loading, 40, 40, Conf.LINEAR_LAYOUT);
			img_loading.setAnimation(rotateAnim);
			rotateAnim.start();
			img_loading_auto = setImg(R.id.img_loading_auto, R.drawable.checkbox, 39, 40, Conf.LINEAR_LAYOUT, 0, 2, 10, 0);
			img_loading_auto.setOnTouchListener(autoTouch);
		}else {
			ll_auto.setVisibility(View.VISIBLE);// 显示自动讲解的图标
			if(rotateAnim!=null){
				img_loading.setAnimation(rotateAnim);
				rotateAnim.start();
			}
		}
	}
	
	OnTouchListener autoTouch = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on finger-up; returning true for every event also consumes ACTION_DOWN,
			// which is what lets the view receive the later ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				System.out.println("版本号：" + android.os.Build.VERSION.RELEASE);
				// Below Android 4.3 (API 18, the first with Bluetooth LE) the Wi-Fi loading
				// screen opens; otherwise the mode toggles directly.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					System.out.println("进入WIFI定位 ");
					Intent intent = new Intent(NavigationActivity.this,
							NavigationLoadingActivity2_COPY.class);
					startActivity(intent);
				} else {
					System.out.println("进入蓝牙定位定位 ");
					// The "dialog" preference shows the confirmation dialog once and then clears
					// itself, so later taps toggle auto mode directly through getAutoTouch.
					if (pre.getBoolean("dialog", true)) {
						getDialog(cxt, 
								getResources().getString(R.string.dialog_auto)).show();
						pre.edit().putBoolean("dialog", false).commit();
					} else {
						getAutoTouch();
					}
				}
			}
			return true;
		}
	};
	
	// 设定各按钮的监听器
	private OnClickListener myListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 右键
			if (v == right) {
				// Worked example with 3 rooms: pressing at count 1 pages to 2, and sign2 ends up
				// true because 2 is the last index. The next press cannot page, so it reaches the
				// survey branch through sign2.
				if (count < (ivArray.length - 1)) {
					sign2 = false;
					mViewPager.setCurrentItem(++count);
					// 大于40张原滑动条滑动
					if (len > 40) {
						bar.setProgress(count);
						if (count == len) {
							bar.setProgress(100);
						}
					} else {
						updateIVBG();
					}
				}
				// Arriving at room 1 from room 0 re-enables the back button's image.
				if (count == 1) {
					background = cxt.getResources().getDrawable(
							R.drawable.left_btn_selector);
					left.setBackgroundDrawable(background);
				}
				System.out.println(count + "," + ivArray.length);
				if (count == ivArray.length || sign2) {
					intent.putExtra("sign", "left");
					intent.setClass(cxt, SurveyActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				// Arriving at the last room sets sign2, so the next press of the right button
				// opens SurveyActivity while count stays a room index.
				sign2 = count == ivArray.length - 1;
			} else if (v == left) { // 左键
				sign2 = false;//不触发跳转至问卷调查界面
				// Pulls count back into range if it was left one past the last index before
				// stepping back.
				if (count == ivArray.length) {
					count--;
				}
				// At room 0 nothing moves; the check below keeps the disabled image.
				if (count > 0) {// 若在边界占有一个显示的卡片
					mViewPager.setCurrentItem(--count);
					if (len > 40) {
						bar.setProgress(count);
						if (count == 0) {
							bar.setProgress(0);
						}
					} else {
						updateIVBG();
					}
				}
				if (count == 0) {
					background = cxt.getResources().getDrawable(
							R.drawable.left_btn_unable);
					left.setBackgroundDrawable(background);
				}
			}
		}
	};

	/**
	 * Has no message handling; it is used to post and repeat updateThread, and it is handed to
	 * every InitRoom.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

		}
	};

	//处理游览状态，播放状态
	private Runnable updateThread = new Runnable() {

		@Override
		public void run() {
			//判断是否在播放音频
			if (signSbarTouch && signPause && player != null) {
				// 如果不播放且按下自动播放
				if (!player.isPlaying() && isPlaying) {
					// Resets the seek bar, player and saved position to 0 and shows the play or
					// no-audio icon. It then calls the empty signAuto hook.
					seekBar.setProgress(0);
					player.seekTo(0);
					posArray.set(count, 0);// 播放位置设为0
					if (musicNull == false) {
						background = cxt.getResources().getDrawable(
								R.drawable.music_play);
					} else {
						background = cxt.getResources().getDrawable(
								R.drawable.music_null);
					}
					btnMusic.setBackgroundDrawable(background);
					isPlaying = false;
					// 自动讲解
					signAuto();
				} else {
					//此处设置播放进度条的进度
					if (!musicNull) {
						seekBar.setMax(player.getDuration());
						seekBar.setProgress(player.getCurrentPosition());
						// Every poll whose non-zero position equals the last one adds to
						// signPlayCount; on the tenth such poll isPlaying is forced true, so the
						// next poll with the player stopped takes the reset branch above.
						if (oldPlayPos == player.getCurrentPosition() && oldPlayPos != 0 && signPause) {
							signPlayCount++;
							if (signPlayCount == 10) {
								isPlaying = true;
								signPlayCount = 0;
							}
						}
						oldPlayPos = player.getCurrentPosition();
					}
				}
			}

			// The runnable reposts itself every 100 ms until removed with removeCallbacks.
			handler.postDelayed(updateThread, 100);

		}
	};

	OnClickListener musicClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 若要播放
			if (signPlay) {// 防止在音频未就绪前点击播放
				// signPlay guards against taps before getAudio has built a player. The play branch
				// resumes from the room's saved position, and the pause branch stores that
				// position first.
				if (!isPlaying && player != null) {
					signPause = true;
					try {
						player.seekTo(posArray.get(count));

					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					player.start();
					background = cxt.getResources().getDrawable(
							R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(background);
					isPlaying = true;

				} else if (player != null) {//正在播放
					signPause = false;
					isPlaying = false;
					// The position is stored per room so that paging away and back resumes the
					// same place.
					pos = player.getCurrentPosition();// 记录播放时间为了下次播放记录位置
					posArray.set(count, pos);
					player.pause();
					background = cxt.getResources().getDrawable(
							R.drawable.music_play);
					btnMusic.setBackgroundDrawable(background);
				}
			}
		}
	};

	// 设定进度条监听器
	OnSeekBarChangeListener seekBarChange = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// While the thumb is dragged, updateThread stops writing progress, so the thumb is not
			// pulled back to the player position.
			signSbarTouch = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (player != null) {
				// The seek bar max is the player's duration, so progress is already in
				// milliseconds for seekTo.
				player.seekTo(seekBar.getProgress());
			}
			signSbarTouch = true;
		}
	};

	// 处理界面消息的handler
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages from the UI thread and the Timer: 1 builds the screen, 2 refills the slots,
			// 3 refreshes the Wi-Fi icon, 4 shows a location error and 5 jumps to a located room.
			if (msg.what == 1) {
				// 初始化房间并开始定时检测
				initRoom();
				// Calling run directly only schedules the Timer; the poll itself runs on the
				// Timer's own thread and reports back through this handler.
				tread = new DownloadInfoThread();
				tread.run();
				show(signAuto);
			} else if (msg.what == 2) {
				// Fills pages count - 1 to count + 1 into slots j % 3 and then selects count. At
				// count 0 the page -1 gives slot -1, but setListView returns early for a negative
				// page, so the slot is never used.
				if (!signAuto) {
					for (int i = 0; i < 4; i++) {
						if (i < 3) {
							int j = count - 1 + i;
							if (j < idArray.size()) {
								setListView(j % 3, j);
							}
						}
						if (i == 3) {
							mViewPager.setCurrentItem(count);
						}
					}
				} else {
					// The error text is hidden only when it differs from the last text saved by
					// setWifi in info.
					if (txt_err.isShown() && !txt_err.getText().toString().equals(info)) {
						txt_err.setVisibility(View.INVISIBLE);
					}
					// Here count is passed as both values, so finish refills pages count + 1 to
					// count + 3 and reselects the current page.
					finish(count, count);
				}
			} else if (msg.what == 3) {
				// 设置WiFi图标
				setWifi();
			} else if (msg.what == 4) {
				// 显示WiFi连接错误
				txt_err.setVisibility(View.VISIBLE);
				// On the expected network the failure is shown as a grey notice and errInfo2 is
				// set for other screens. Otherwise a red "no Wi-Fi" text is built from two
				// strings.
				if (ssid != null && ssid.equals(ssidString)) {
					txt_err.setTextColor(getResources().getColor(R.color.lightgrey));
					errInfo = getResources().getString(R.string.auto_wifi_2);
					errInfo2 = getResources().getString(R.string.auto_wifi_5);
					txt_err.setText(errInfo);
				} else {
					txt_err.setTextColor(getResources().getColor(R.color.red));
					errInfo = getResources().getString(R.string.auto_wifi_4);
					txt_err.setText(getResources().getString(R.string.auto_wifi_3)
							+ errInfo);
				}
			} else if (msg.what == 5) {
				// 切换到定位到的房间
				if (player != null && player.isPlaying()) {
					player.pause();
				}
				// When the located place id equals 243, the tour hands over to DoorActivity and
				// close stops the Timer before this screen finishes.
				if (placeid == 243) {
					intent.putExtra("sign", "left");
					intent.setClass(cxt, DoorActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					close();
					finish();
				} else {
					// getAudio builds the player for the new count, then initAutoUIOn fills slots
					// from count onward and selects it.
					getAudio();
					initAutoUIOn();
					if (player != null && player.isPlaying()) {
						background = cxt.getResources().getDrawable(R.drawable.music_pause);
						btnMusic.setBackgroundDrawable(background);
						isPlaying = true;
					} else {
						if (musicNull == false) {
							background = cxt.getResources().getDrawable(R.drawable.music_play);
						} else {
							background = cxt.getResources().getDrawable(R.drawable.music_null);
						}
						btnMusic.setBackgroundDrawable(background);
						isPlaying = false;
					}
				}
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_navigation);
		// This instance now owns the static player, so the onDestroy of an earlier instance will
		// not release it.
		owner = this;
		init();//对界面的一些进行初始化
		
		// 开启下载图片的异步任务
		PicAsyncTask picAsyncTask = new PicAsyncTask();// 若无图片则重新获取图片
		picAsyncTask.execute();
		
		// 开启下载音频的异步任务
		FileAsyncTask fileAsyncTask = new FileAsyncTask();
		fileAsyncTask.execute();
		
		setAuto();
		
		// The loading dialog stays up until show, initAutoUIOn or initAutoUIOff dismiss it.
		prgBar = CustomProgressDialog.createDialog(cxt);
		prgBar.show();
		
		treadInitView = new InitViewThread();
		// run only posts message 1, so initRoom runs after onCreate has returned and the looper
		// delivers the message.
		treadInitView.run();
		
		setWifi();
		// The stored auto flag is read and then overridden, so this screen starts in manual mode.
		signAuto = pre.getBoolean("auto", false);
		
		signAuto=false;
		signTime = true;
		if(myClick){
			myClick();
			myClick=false;
		}
	}

	private boolean myClick;
	protected void onStart() {
		super.onStart();
		// 设定播放按钮的监听器
		if(btnMusic!=null){
			// btnMusic is static and reassigned in init, so the listener is attached again
			// whenever the screen starts.
			btnMusic.setOnClickListener(musicClick);
		}
	}

	protected void onRestart() {
		super.onRestart();
		signTime = true;
		// The entrance animation is replayed unless a loading screen was launched. After the first
		// restart, signLoading stays true.
		if (!signLoading) {
			if(controller!=null){
				fLayout.setLayoutAnimation(controller);
			}
		}
		signLoading = true;
	}

	protected void onResume() {
		super.onResume();
		// In auto mode a count that ran one past the last room is pulled back to the last index.
		if(idArray!=null && signAuto && count==idArray.size()){
			count--;
			currId = count;
			countOld = count;
		}
		//自动讲解
		if(signAuto){
			// In auto mode the room comes from the "id" extra, or from the stored "id" preference
			// when the extra is missing.
			intent=getIntent();
			ssid=intent.getStringExtra("ssid");
			count=intent.getIntExtra("id", -1);
			if(count==-1){
				count=pre.getInt("id", 0);
			}
			countOld = count;
			currId = count;
		}
		// Resumes only playback that onPause itself paused, and restores the pause icon.
		if (signPlayPuase) {
			if (player != null && !player.isPlaying()) {
				signSbarTouch = true;
				signPlayPuase = false;
				player.start();
				background = getResources().getDrawable(R.drawable.music_pause);
				btnMusic.setBackgroundDrawable(background);
			}
		}
	}

	protected void onPause() {
		super.onPause();
		// Stops the poll and MyDownTimer from acting while hidden. Audio that was playing is
		// paused, its position saved per room and signPlayPuase set for onResume.
		signTime = false;
		if (player != null && player.isPlaying()) {
			signPlayPuase = true;
			signSbarTouch = false;
			isPlaying = false;
			player.pause();
			background = getResources().getDrawable(R.drawable.music_play);
			btnMusic.setBackgroundDrawable(background);
			posArray.set(count, player.getCurrentPosition());
		} else {
			// With nothing playing, signPlay is cleared so that the next getAudio creates a new
			// player.
			signPlay = false;
		}
	}

	// 监听键盘上的返回键，进行返回操作
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts; held-key repeats fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	// When the current slot reports getSignMove as false, back calls setMinHeight on that
        	// slot instead of navigating.
        	if (rooms[count % 3].getSignMove()) {
    			// In manual mode past the first room, back moves one page toward the start;
    			// onPageSelected then updates the indicator again for the new count.
    			if (count != 0 && !signAuto) {
    				if (len > 40) {
    					bar.setProgress(count);
    				} else {
    					updateIVBG();
    				}
    				if (count == 1) {
    					left.setBackgroundResource(R.drawable.left_btn_unable);
    				}
    				if (count == idArray.size()) {
    					count = idArray.size() - 1;
    				}
    				
    				mViewPager.setCurrentItem(--count);
    			} else {
    				if (player != null) {
    					// Leaving stops the polling runnable and the audio, and persists count so
    					// the next visit resumes at this room.
    					handler.removeCallbacks(updateThread);
    					player.stop();
    				}
    				pre.edit().putInt("count", count).commit();
    				finish();
    				overridePendingTransition();
    			}
    		} else {
    			rooms[count % 3].setMinHeight();
    		}
            // Returning true consumes the back key in every branch under this condition.
            return true;
        } 
        return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Without this, updateThread would keep reposting itself after the activity is gone.
		handler.removeCallbacks(updateThread);
		// The static player is released unless a newer tour screen already holds it.
		if (owner == this) {
			owner = null;
			if (player != null) {
				player.release();
				player = null;
			}
		}
		// A cached image named after the current room's title plus ".png" is renamed to the room's
		// image id, but only if no file with that name exists yet.
		if(titleArray.size()>count){
			System.out.println(titleArray.size() + "," + count);
			File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + titleArray.get(count) + ".png");
			File refPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageArray.get(count));
			if (fPath.exists() && !refPath.exists()) {
				fPath.renameTo(refPath);
			}
		}
		
		// In manual mode close stops the Timer; in auto mode it is left running.
		if(!signAuto){
			close();
		}
	}

	/**
	 * Countdown whose finish advances the tour by one room while signTime is set.
	 */
	public class MyDownTimer extends CountDownTimer {

		public MyDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if(signTime){
				// count2 keeps the index from before the increment; for example count 4 calls
				// finish(4, 5), which fills pages 5 to 7 and selects page 5.
				int count2 = count;
				finish(count2, ++count);//房间播放完以后执行finish
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			System.out.println(millisUntilFinished);
		}

	}

	public void init() {
		
		// Empty defaults are used when the preferences have never been written.
		server = pre.getString("server", "");
		token = pre.getString("token", "");
		gm = new GetMap(cxt, server, token);
		signAuto = pre.getBoolean("auto", false);
		signAuto = false;
		
		// 设定时间的一些参数
		time = (TimeWidget) findViewById(R.id.clock);
		time.setPadding(0, 0, setSize.getW(3), setSize.getH(2));
		time.setTextColor(getResources().getColor(R.color.white));
		time.setTextSize(DisplayUtil.px2sp(cxt, 25));
		// 初始化房间
		sum = 3;
		rooms = new InitRoom[sum];
		for (int i = 0; i < sum; i++) {
			rooms[i] = new InitRoom();
		}
		//若选择蓝牙定位
		if (signAuto) {
			// In auto mode the room comes from the intent or the stored "id". Otherwise the last
			// room index saved under "count" is restored.
			intent=getIntent();
			ssid=intent.getStringExtra("ssid");
			count=intent.getIntExtra("id", -1);
			if(count==-1){
				count=pre.getInt("id", 0);
			}
		} else {//非蓝牙定位时 继承上一次的room ID
			intent = getIntent();
			count = pre.getInt("count", 0);
		}
		currId = count;// 房间ID
		countOld = count;
		
		// The lists are emptied first, so running init again does not append duplicate rooms.
		clearArray();
		
		// /获取当前地点下面的所有房间
		c = db.rawQuery("select provider, collect, place.placeid, placetype, IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2 from tourstop join place on place.placeid = tourstop.placeid join translation as t1 on t1.original = place.title left join translation as t2 on t2.original = place.description join placetype on placetype.placetypeid = place.placetypeid ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		// Rows are tour stops joined with place, title translation and place type, with the
		// description translation optional. They are ordered by sequence, with null sequences
		// last, then by tourstopid.
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				// The first and last rows are left out, so 12 stops give 10 rooms at indices 0 to
				// 9.
				c.moveToPosition(i);
				
				// 去门厅与出口
				if (i != 0 && i != c.getCount() - 1) {
					// 房间的title
					titleArray.add(GetSqlStr.getSqlName(c, "ch1", "eng1"));
					// 房间的description
					descriptionArray.add(GetSqlStr.getSqlName(c, "ch2", "eng2"));
					// 房间的图片路径
					imageArray.add(c.getString(c.getColumnIndex("path")));
					// 房间的类型type
					typeArray.add(c.getString(c.getColumnIndex("placetype")));
					// 房间的ID
					idArray.add(c.getInt(c.getColumnIndex("placeid")));
					// 房间是否被收藏
					collectArray.add(c.getInt(c.getColumnIndex("collect")));
					// 房间的提供者
					providerArray.add(c.getString(c.getColumnIndex("provider")));
					// 房间设声音对应的播放位置
					posArray.add(0);
				}
			}
		}
		c.close();
		
		// Uses the same order and the same first/last skip to build fileArray, adding one audio
		// file id per stop or an empty string when the stop has none.
		c = db.rawQuery("select placeid from tourstop ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				
				if (i != 0 && i != c.getCount() - 1) {
					// Only the first audio row of each place is taken.
					Cursor c2 = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = " + c.getString(c.getColumnIndex("placeid")), null);
					if (c2.getCount() > 0) {
						c2.moveToFirst();
						fileArray.add(c2.getString(c2.getColumnIndex("fileid")));
					} else {
						fileArray.add("");
					}
					c2.close();
				}
				
			}
		}
		c.close();

		// 存放mlistView
		mListViews = new ArrayList<View>();
		// 加载页面
		mInflater = getLayoutInflater();
		// Each slot gets a fresh room view, wired to the shared database, cache, handler and
		// updateThread.
		for (int i = 0; i < sum; i++) {
			if (views[i] == null) {
				views[i] = mInflater.inflate(R.layout.room, null);
				// 初始化view
				rooms[i].setInitRoom(sh, sw, views[i], cxt, db, bmCache,
						handler, updateThread, background, setSize,
						signAuto,pre,language);
				mListViews.add(views[i]);
			} else {
				views[i] = mInflater.inflate(R.layout.room, null);
				rooms[i].setInitRoom(sh, sw, views[i], cxt, db, bmCache,
						handler, updateThread, background, setSize, signAuto, pre, language);
				mListViews.add(views[i]);
			}
		}

		String tempPath = "";
		
		int n = fileArray.size();
		
		// Probes every room's audio by opening it with MediaPlayer. Ids that are not empty but
		// cannot be opened are queued in newFileArray for download, and any cached copy is
		// deleted.
		for (int i = 0; i < n; i++) {
			tempPath = fileArray.get(i);
			// The previous probe's player is released before the next one is created, so only one
			// probe is held at a time.
			if (player != null) {
				player.release();
				player = null;
			}
			
			// MediaPlayer.create returns null when the source cannot be prepared, and an exception
			// also leaves player null, so both count as unreadable.
			try {
				player = MediaPlayer.create(getApplicationContext(),
						GetFileUri.getFileinSD(tempPath));

			} catch (Exception e1) {
				player = null;
			}
			if (!tempPath.trim().equals("") && player == null) {
				newFileArray.add(tempPath);
				File tempFile = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + tempPath);

				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		// The last probe is released so that no player survives init; getAudio below creates the
		// real one.
		if (player != null) {
			player.release();
			player = null;
		}
		System.out.println(newFileArray);
		
		// sign marks that the tour starts at the last room.
		if (count == (idArray.size() - 1)) {
			sign = true;
		}
		
		// 设定界面的布局动画效果
		Animation anim = AnimationUtils.loadAnimation(cxt, R.anim.fade_in);
		// Children fade in in reverse order with a 0.3 stagger; onRestart and finish replay the
		// same controller.
		controller = new LayoutAnimationController(anim);
		controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
		controller.setDelay(0.3f);

		fLayout = (FrameLayout) findViewById(R.id.fLayout);
		fLayout.setBackgroundColor(getResources().getColor(R.color.blue));

		fLayout.setLayoutAnimation(controller);

		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		llTitle.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, setSize.getH(60)));
		background = cxt.getResources().getDrawable(R.drawable.navigation_title_bg);
		llTitle.setBackgroundDrawable(background);

		layoutParams = setParams.setLLLPs(60, 44);
		layoutParams.leftMargin = setSize.getW(5);
		ll_music = (LinearLayout) findViewById(R.id.ll_music);

		btnMusic = (Button) findViewById(R.id.btnMusic);
		
		btnMusic.setLayoutParams(layoutParams);

		background = getResources().getDrawable(R.drawable.music_null);
		btnMusic.setBackgroundDrawable(background);

		seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		background = cxt.getResources().getDrawable(R.drawable.seekbar_color3);
		seekBar.setProgressDrawable(background);
		background = cxt.getResources().getDrawable(R.drawable.seekbar_thumb2);
		seekBar.setThumb(background);
		seekBar.setLayoutParams(setParams.setLLLPs(215, LayoutParams.WRAP_CONTENT));
		seekBar.setPadding(setSize.getW(20), 0, setSize.getW(23), 0);
		seekBar.setOnSeekBarChangeListener(seekBarChange);

		// Clearing signPlay makes getAudio create a new player instead of reusing one.
		signPlay = false;
		// 获取音频
		getAudio();
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The checkbox image reflects signAuto, which is always false at this point.
		if (signAuto) {
			checkboxDrawable = getResources().getDrawable(R.drawable.checkbox);
		} else {
			checkboxDrawable = getResources().getDrawable(R.drawable.checkbox_empty);
		}
		
		txt_auto_title = (TextView) findViewById(R.id.txt_auto_title);

		txt_auto_title.setTextSize(DisplayUtil.px2sp(cxt, 21));
		txt_auto_title.setText(getResources().getString(
				R.string.navigation_txt_auto));
		// The checkbox width is derived from the scaled height at a 36 by 37 proportion.
		autoHeight = setSize.getH(37);
		autoWidth = setSize.getW(autoHeight, 36, 37);
		checkboxDrawable.setBounds(0, 0, autoWidth, autoHeight);

		txt_auto_title.setCompoundDrawables(checkboxDrawable, null, null, null);
		txt_auto_title.setOnTouchListener(autoTouch);
		setWiFiImg();

		myAnimation_Out = AnimationUtils.loadAnimation(cxt, R.anim.ani_out_2);
		myAnimation_Out.setFillAfter(true);

		mViewPager = (ViewPager) findViewById(R.id.myPager);
		mViewPager.setPadding(0, setSize.getH(70), 0, 0);
		mViewPager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, setSize.getH(815)));
		// 注册监听器，滑动时根据屏幕中央的卡片执行相关操作
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			// Keeps the page, audio, indicator and persisted count in step whenever the visible
			// page changes, whether by swipe or by setCurrentItem.
			@Override
			public void onPageSelected(int arg0) {	
				// Captures the outgoing room's position before getAudio replaces the player; it is
				// stored further down.
				if (player != null) {
					pos = player.getCurrentPosition();// 记录播放时间为了下次播放记录位置
				} else {
					pos = 0;
				}

				bool = true;
				count = arg0;
				countOld = arg0;
				// Persisted on every change, so init can restore the room on the next launch.
				pre.edit().putInt("count", count).commit();
				
				// In manual mode signPause is cleared so updateThread does not treat the new
				// room's unstarted player as finished.
				if (!signAuto) {
					signPause = false;
				} else {
					signPause = true;
				}

				// currId still names the old room, so getAudio rebuilds the player for the new
				// count.
				getAudio();//第一次进入该room时判断是否需要播放音乐，并播放音乐
				setPro();//设置进度条

				// The new room resumes where it was left, and the seek bar is set to its duration.
				if (player != null) {
					player.seekTo(posArray.get(count));
					seekBar.setMax(player.getDuration());
					seekBar.setProgress(player.getCurrentPosition());
				}
				if (count > 0) {
					background = cxt.getResources().getDrawable(
							R.drawable.left_btn_selector);
					left.setBackgroundDrawable(background);
				}

				// On a one-page step forward, page arg0 + 1 is prefilled into slot (arg0 % 3 + 1)
				// % 3 and the outgoing position goes to arg0 - 1. For example arg0 4 fills page 5
				// into slot 2. Jumps of more than one page refill nothing.
				if (arg0 - argOld == 1 && argOld != -1) {
					if (arg0 < idArray.size() - 1) {
						setUI((arg0 % 3 + 1) % 3, arg0 + 1);
						posArray.set(arg0 - 1, pos);
					}
				} else if (arg0 - argOld == -1 && argOld != -1) {
					if (arg0 != 0) {
						setUI((arg0 % 3 + 2) % 3, arg0 - 1);
						posArray.set(arg0 + 1, pos);
					} else {
						posArray.set(arg0 + 1, pos);
					}
				}
				
				// Remembered so the next selection can tell a forward step from a backward one.
				argOld = arg0;

				// The music button shows pause while the new room's audio plays; otherwise it
				// shows play, or the no-audio image.
				if (player != null && player.isPlaying()) {
					background = cxt.getResources().getDrawable(R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(background);
					isPlaying = true;
				} else {
					if (musicNull == false) {
						background = cxt.getResources().getDrawable(R.drawable.music_play);
					} else {
						background = cxt.getResources().getDrawable(R.drawable.music_null);
					}
					btnMusic.setBackgroundDrawable(background);
					isPlaying = false;
				}
			}

			// 设置房间的UI
			private void setUI(int slot, int page) {
				setListView(slot, page);
			}
			
		});

		// txt_auto is null only on the first run, so the auto text and error text are set up once.
		if (txt_auto == null) {
			txt_auto = (TextView) findViewById(R.id.txt_auto);
			setPadding(txt_auto, 0, 0, 10, 0);
			txt_auto.setTextSize(DisplayUtil.px2sp(cxt, 38));
			txt_auto.setText(getResources().getString(R.string.auto));
			txt_auto.setTextColor(getResources().getColor(R.color.blue_n));
			txt_auto.setOnTouchListener(autoTouch);
			txt_auto.setVisibility(View.GONE);
			
			txt_err = (TextView) findViewById(R.id.txt_err);
			txt_err.setPadding(0, setSize.getH(5), 0, 0);
			txt_err.setGravity(Gravity.CENTER);
			txt_err.setTextSize(DisplayUtil.px2sp(cxt, 30));
			txt_err.setVisibility(View.INVISIBLE);
		}
	}
	
	private void myClick(){
		show(signAuto);
	}

	/**
	 * 清空信息
	 */
	private void clearArray() {
		// posArray is not among the lists cleared here.
		idArray.clear();
		titleArray.clear();
		descriptionArray.clear();
		imageArray.clear();
		typeArray.clear();

		idArray.clear();
		collectArray.clear();
		providerArray.clear();

		newFileArray.clear();
		fileArray.clear();
	}
	
	/**
	 * 设置进度条
	 */
	private void setPro() {
		// Syncs the indicator and the back-button image with count; it is called after each page
		// change.
		if (len > 40) {
			bar.setProgress(count);
			if (count == 0) {
				bar.setProgress(0);
			}
		} else {
			updateIVBG();
		}
		if (count == 1) {
			background = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
			left.setBackgroundDrawable(background);
		}
		if (count == 0) {
			background = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(background);
		}
	}

	private void restoreNullParams() {
		// Rebuilds the context, screen size, layout helpers, bitmap cache, database and room
		// lists, and resizes ivArray to the room count. The rooms are appended to whatever the
		// lists already hold.
		cxt = this;

		DisplayMetrics display = this.getResources().getDisplayMetrics();
		sw = display.widthPixels;
		sh = display.heightPixels;
		System.out.println("sw:" + sw + ",sh:" + sh);
		setSize = new SetSize(sw, sh);
		setParams = new SetLayoutParams(setSize);
		smallIconParams = new LinearLayout.LayoutParams(setSize.getW(15),
				setSize.getH(15));
		bigIconParams = new LinearLayout.LayoutParams(setSize.getW(25),
				setSize.getH(25));
		bmCache = BitmapCache.getInstance();
		// A database is opened only when none is held.
		if (db == null) {
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}

		// Same query and same first/last skip as in init, so the lists line up with the ones init
		// builds.
		c = db.rawQuery("select provider, collect, place.placeid, placetype, IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2 from tourstop join place on place.placeid = tourstop.placeid join translation as t1 on t1.original = place.title left join translation as t2 on t2.original = place.description join placetype on placetype.placetypeid = place.placetypeid ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);

		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// 除去门厅与出口
				if (i != 0 && i != c.getCount() - 1) {
					titleArray.add(GetSqlStr.getSqlName(c, "ch1", "eng1"));
					descriptionArray.add(GetSqlStr.getSqlName(c, "ch2", "eng2"));

					imageArray.add(c.getString(c.getColumnIndex("path")));
					typeArray.add(c.getString(c.getColumnIndex("placetype")));

					idArray.add(c.getInt(c.getColumnIndex("placeid")));
					collectArray.add(c.getInt(c.getColumnIndex("collect")));
					providerArray.add(c.getString(c.getColumnIndex("provider")));

					posArray.add(0);
				}
			}
		}
		c.close();
		
		ivArray = new ImageView[idArray.size()];
		len = ivArray.length;
	}

	/**
	 * 开启进度条
	 */
	private void startProgressDialog() {
		if (progressBar != null) {
			progressBar.show();
		}
	}

	/**
	 * 关闭进度条
	 */
	private void stopProgressDialog() {
		if (progressBar != null) {
			progressBar.dismiss();
		}
	}

	/**
	 * 自动讲解
	 */
	private void signAuto() {
	}

	private void setWiFiImg() {
		// The Wi-Fi icon is 40 by 32 in proportion, scaled from a height of 32.
		getH = setSize.getH(32);
		getW = setSize.getW(getH, 40, 32);

		layoutParams = new LinearLayout.LayoutParams(getW, getH);
		layoutParams.rightMargin = setSize.getH(5);

		ivWiFi = (ImageView) findViewById(R.id.ivWifi);
		ivWiFi.setLayoutParams(layoutParams);
		ivWiFi.setScaleType(ScaleType.FIT_XY);
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	private void setWifi() {
		try {
			// The whole body is in one try, so any exception, such as a missing service or a null
			// SSID, leaves the icon and text unchanged.
			ssidString = getResources().getString(R.string.wifi).trim();
			
			// Turns Wi-Fi on and starts a scan when it is off.
			if(!wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
				// 开启扫描
				wifi.startScan();
			}
			
			wifiInfo = wifi.getConnectionInfo();

			System.out.println("ssid:" + wifiInfo.getSSID() + "   WiFiLevel:" + wifiInfo.getLinkSpeed() + wifi.isWifiEnabled());
			
			ssid = wifiInfo.getSSID().trim();
			// Matches the connected SSID against the network name kept in the string resources.
			if (wifiInfo.getSSID() != null && ssid.equals(ssidString)) {
				
				// Link speed is in Mbps: 30 gives wifi_4, 55 gives wifi_3 and 65 gives wifi_2.
				// Values of exactly 50 or 60, values of 0 or less, and values of 70 or more all
				// give wifi_1.
				int level = wifiInfo.getLinkSpeed();
				if (level > 0 && level < 50) {
					setWifiBackground(R.drawable.wifi_4);
				} else if (level > 50 && level < 60) {
					setWifiBackground(R.drawable.wifi_3);
				} else if (level > 60 && level < 70) {
					setWifiBackground(R.drawable.wifi_2);
				} else {
					setWifiBackground(R.drawable.wifi_1);
				}

				if (img_loading != null && !img_loading.isShown()) {
					img_loading.setVisibility(View.VISIBLE);
				}
				// info holds the text from the previous call, so the error line is hidden only
				// when its text has changed since then.
				if (!txt_err.getText().toString().equals(info)) {

					txt_err.setVisibility(View.INVISIBLE);
				}

			} else {
				if (wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals(ssidString) || wifiInfo.getSSID() == null) {
					
				}

				// Any other network, or none, gets the empty icon and the red "not connected"
				// text.
				setWifiBackground(R.drawable.wifi_0);
				txt_err.setVisibility(View.VISIBLE);
				txt_err.setTextColor(getResources().getColor(R.color.red));
				errInfo = getResources().getString(R.string.auto_wifi_4);
				txt_err.setText(getResources().getString(R.string.auto_wifi_3)
						+ errInfo);
			}
			
			// Saves the current error text for the next call and for messages 2 and 4.
			info = txt_err.getText().toString();
		} catch (Exception e) {

		}
	}
	
	private void setWifiBackground(int resId) {
		ivWiFi.setImageBitmap(bmCache.getBitmap(resId, cxt));
	}

	/**
	 * 获取room填充listview
	 * 
	 * @param i
	 */
	private void setListView(int slot, int i) {
		// Page indexes outside the room list, negative or past the end, are ignored, so callers
		// may pass neighbours that do not exist.
		if (i < idArray.size() && i >= 0) {
			// 如果展品下面有问题，显示问题按钮
			Cursor c = db.rawQuery(
					"select * from question where placeid = "
							+ String.valueOf(idArray.get(i)), null);
			// signQuestion is true when the place has no question rows.
			if (c.getCount() > 0) {
				signQuestion = false;
			} else {
				signQuestion = true;
			}
			c.close();

			// 获取音频路径
			path = "";
			// When several audio rows exist, the loop keeps the last fileid, while getAudio takes
			// the first.
			c = db.rawQuery(
					"select fileid from file where file_type = 'audio' and placeid = " + String.valueOf(idArray.get(i)),
					null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					path = c.getString(c.getColumnIndex("fileid"));
				}
			}
			c.close();

			signHide = false;

			// Fills the slot's view with the room's text, image, type, id and audio, using the
			// current animation flag.
			rooms[slot].setParams(titleArray.get(i),
					descriptionArray.get(i), collectArray,
					imageArray.get(i), signAnim, signHide,
					providerArray.get(i), signQuestion, typeArray.get(i),
					idArray.get(i), path, i, signAuto, idArray.get(i));
			rooms[slot].hideBtnsLL.setVisibility(View.VISIBLE);// 显示按钮
			rooms[slot].setBtnAnims();// 添加按钮动画
			// Alternates the animation flag, so consecutive fills get opposite values.
			signAnim = !signAnim;// 标记变量标记按钮动画的执行
		}
	}

	/**
	 * 获取音频
	 */
	private void getAudio() {
		// Works only for a valid count. It looks up the room's first audio id, checks for the file
		// on external storage, and then creates, reuses or clears the static player.
		signNull = true;
		if (count < idArray.size() && count >= 0) {
			path = "";
			//获取到音乐的名称
			Cursor c = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = " + String.valueOf(idArray.get(count)), null);
			// With audio on record and the file present, the music button and seek bar are
			// enabled.
			if (c.getCount() > 0) {
				c.moveToFirst();
				path = c.getString(c.getColumnIndex("fileid"));
				//根据音乐名称判断是否有音乐文件
				fPath = new File(Conf.SDCARD_AUDIO + path);
				System.out.println(path);

				if (fPath.exists()) {
					btnMusic.setClickable(true);
					background = getResources().getDrawable(
							R.drawable.music_play);
					btnMusic.setBackgroundDrawable(background);
					seekBar.setVisibility(View.VISIBLE);//播放进度条可视
					musicNull = false;
					//若没有播放中的音乐
					if (!signPlay) {						
						//handler在更新播放进度的线程中
						handler.post(updateThread);
						// 播放音频; a player left from an earlier room is released first
						if (player != null) {
							// A fresh player is created only when signPlay is false; it starts on
							// its own only in auto mode.
							player.release();
						}
						player = MediaPlayer.create(getApplicationContext(),
								GetFileUri.getFileinSD(path));
						signPlay = true;
						
						try {
							if (signAuto) {
								player.start();
								signPlay = true;
								isPlaying = true;
								background = cxt.getResources().getDrawable(R.drawable.music_pause);
							}
						} catch (Exception e) {
							fileNull();
							signPlay = false;
							System.out.println("mp3无法读取");
						}

						btnMusic.setBackgroundDrawable(background);

						// MediaPlayer.create can return null for an unreadable file, in which case
						// the room is treated as having no audio.
						if (player == null) {
							fileNull();
							signPlay = false;
						}
					} else {
						try {
							//房间切换且房间ID更改
							if (player != null && currId != count) {
								currId = count;
								if (player.isPlaying()) {
									// 停止播放
									player.stop();
								}
								player.release();

								// 重新播放当前音频
								player = MediaPlayer.create(getApplicationContext(), GetFileUri.getFileinSD(path));

								signPlay = true;
								try {
									// 自动讲解
									if (signAuto) {
										player.start();
										signPlay = true;
										isPlaying = true;
										background = cxt.getResources().getDrawable(R.drawable.music_pause);
									}
								} catch (Exception e) {
									signPlay = false;
									fileNull();
									System.out.println("mp3无法读取");
								}
								btnMusic.setBackgroundDrawable(background);
								isPlaying = true;
								// 若播放为空,后退音频无法播放
								if (player == null) {
									fileNull();
									signPlay = false;
								}
							}

						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {// 若房间没有音频
					fileNull();
				}
			} else {// 若房间没有音频
				// A room with no audio on record also stops whatever is still playing from the
				// previous room.
				fileNull();

				try {
					if (player != null && player.isPlaying()) {
						player.stop();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
	}

	/**
	 * 设定音频为空
	 */
	private void fileNull() {
		// Marks the room as silent; currId becomes -1 so the next room with audio always gets a
		// new player.
		btnMusic.setClickable(false);
		seekBar.setVisibility(View.INVISIBLE);
		musicNull = true;
		signNull = false;
		currId = -1;
		signAuto();
	}

	/**
	 * 自动导览时界面UI的初始化
	 */
	private void initAutoUIOn() {
		// Fills slots 0 to 2 with pages count to count + 2, selects count, then dismisses the
		// loading dialog.
		for (int i = 0; i < sum; i++) {
			int j = count + i;

			setListView(i, j);

			// 初始化界面
			if (i == 2) {
				mViewPager.setCurrentItem(count);
				// 隐藏加载圈圈
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}
	}
	
	/**
	 * 初始化页面UI
	 */
	private void initAutoUIOff() {
		// At room 0, pages 0 to 2 go into slots 0 to 2. Otherwise pages count - 1 to count + 1 go
		// into slot j % 3, so count 5 fills pages 4, 5 and 6 into slots 1, 2 and 0.
		if (count == 0) {
			for (int i = 0; i < sum; i++) {
				setListView(i, i);

				// 初始化界面
				if (i == 2) {
					mViewPager.setCurrentItem(count);
					// 隐藏加载圈圈
					prgBar.dismiss();
				}
			}
		} else {
			for (int i = 0; i < sum + 1; i++) {
				if (i < 3) {
					int j = count - 1 + i;
					if (j < idArray.size()) {
						setListView(j % 3, j);
					}
				}

				if (i == 3) {
					mViewPager.setCurrentItem(count);
					// 隐藏加载圈圈
					prgBar.dismiss();
				}
			}
		}
	}

	/**
	 * The parameter count hides the field, so getAudio below still reads the field count. Pages
	 * count + 1 to count + 3 are filled into slots 0 to 2, so finish(4, 5) puts pages 5, 6 and 7
	 * into slots 0, 1 and 2.
	 */
	private void finish(int count, int countNext) {
		// 填充界面
		for (int i = 0; i < sum; i++) {
			int j = count + i + 1;

			if (j < idArray.size()) {
				setListView(i, j);
			}

			if (i == 2) {
				mViewPager.setCurrentItem(countNext);
				// Clearing signPlay makes getAudio create a new player for the room being shown.
				signPlay = false;
				isPlaying = true;

				if (count < idArray.size()) {
					// 获取音频
					getAudio();
				}
				// 隐藏加载圈圈
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}
		
		// Saves the position of the room passed in, using the player that getAudio has just built.
		if (player != null && count < idArray.size()) {
			// 播放位置
			posArray.set(count, player.getCurrentPosition());
		}

		currId = count;
		countOld = count;
				
		// Reaching the last room stops the poll and opens DoorActivity, saving the last index
		// under "count". Other rooms replay the layout animation and save count.
		if (currId == idArray.size() - 1) {
			signTime = false;
			intent.putExtra("sign", "left");
			intent.setClass(cxt, DoorActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			pre.edit().putInt("count", idArray.size() - 1).commit();
		} else {
			// 播放动画
			fLayout.setLayoutAnimation(controller);
			pre.edit().putInt("count", count).commit();
		}
	}
	
	/**
	 * 弹出dialog
	 */
	public AlertDialog getDialog(Context cxt, String msg) {
		// The positive button toggles auto mode through getAutoTouch; the negative button only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
		builder.setMessage(msg);
		// 设置“是”按钮的监听事件
		builder.setPositiveButton(cxt.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getAutoTouch();
			}
		});

		// 设置“否”按钮的监听事件
		builder.setNegativeButton(cxt.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create(); // 得到对话框
	}
	
	private void getAutoTouch() {
		// Flips the mode and persists it, saves the current room's position, then stops the Timer
		// and leaves this screen. Auto mode opens NavigationLoadingActivity, and manual mode
		// relaunches NavigationActivity.
		signAuto = !signAuto;
		pre.edit().putBoolean("auto", signAuto).commit();

		// The position is saved only for a valid room index.
		if(count < idArray.size()){
			if (player != null) {
				pos = player.getCurrentPosition();
				posArray.set(count, pos);
			}
		}
		if (!signAuto) {
			signPause = false;
		} else {
			signPause = true;
		}

		currId = count;

		if (signAuto) {
			close();
			myClick=true;
			// signLoading is true only while the extra is written, then cleared again.
			signLoading = true;
			intent.setClass(cxt, NavigationLoadingActivity.class);
			intent.putExtra("sign", signLoading);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			signLoading = false;
			pre.edit().putInt("count", count).commit();
			finish();
		} else {
			close();
			pre.edit().putBoolean("auto", false).commit();
			pre.edit().putInt("count", count).commit();
			intent.setClass(cxt, NavigationActivity.class);
			startActivity(intent);
			overridePendingTransition();
			finish();
		}
	}
	
	class InitViewThread implements Runnable{

		@Override
		public void run() {
			// Sends message 1 so that screen building runs on the UI thread through mHandler.
			Message meg = new Message();
			meg.what = 1;
			mHandler.sendMessage(meg);
		}
	}
	
	class DownloadInfoThread implements Runnable {
		/**
		 * id is the place seen on the previous poll, and sum counts repeat sightings of it.
		 */
		private int id = -1;
		private int sum = 0;

		@Override
		public void run() {
			// Polls every 2000 ms starting at once, on the Timer's thread. Anything that touches
			// views is sent to mHandler as messages 3, 4 or 5.
			timer = new Timer();
			pollTask = new TimerTask() {
				public void run() {
					if (signTime) {
						// 设置WiFi图标
						Message meg = new Message();
						meg.what = 3;
						mHandler.sendMessage(meg);
	
						// 如果是自动讲解则获取展品的id
						if (signAuto) {
							// checkUser returns an array whose first element is a place id; an
							// empty string means no place, and null means the lookup failed.
							getMap = gm.checkUser();
							if (getMap != null) {
								if (!getMap[0].equals("")) {
									placeid = Integer.valueOf(getMap[0]);
									info = "";
									errInfo = "";
									errInfo2 = "";
									// getCount runs before id is updated, so a new place only acts
									// once it is reported on two polls in a row. For example,
									// place 7 seen after place 5 only records 7, and the next
									// report of 7 triggers the lookup.
									getCount();
									id = placeid;
	
								}
							} else {
								// 显示WiFi连接错误
								if (wifiInfo.getSSID() != null && wifiInfo.getSSID().equals(ssidString)) {
									Message meg2 = new Message();
									meg2.what = 4;
									mHandler.sendMessage(meg2);
								}
							}
						}
					}
				}
			};
			// The Timer thread also writes count, countOld and placeid, which the UI thread reads.
			timer.schedule(pollTask, 0, 2000);
		}

		private void getCount() {
			// sum is reset as soon as it reaches 1, so every repeated sighting runs the lookup.
			if (id == placeid) {
				sum++;
				if (sum == 1) {

					sum = 0;
					int j = idArray.size();
					int countId = 0;
					for (int i = 0; i < j; i++) {
						if (placeid == idArray.get(i)) {
							countId = i;
							if (countId != countOld) {
								// Only forward moves switch rooms. For example, with countOld 3, a
								// match at index 5 sets count to 5 and sends message 5, while a
								// match at index 2 only sets countOld to 2.
								if (countId > countOld) {
									count = countId;
									Message meg = new Message();
									meg.what = 5;
									mHandler.sendMessage(meg);// 通知切换到该房间
								}
							}
							countOld = countId;
							break;
						}
					}
				}
			}
		}
	}

	private void close() {
		// Detaches the last drawable from its callback and cancels the location Timer.
		if (background != null) {
			background.setCallback(null);
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public void setMargins(LinearLayout.LayoutParams layoutParams, int left,
			int top, int right, int bottom) {
		// Margins are given in base units and scaled through setSize on each axis.
		layoutParams.setMargins(setSize.getW(left), setSize.getH(top),
				setSize.getW(right), setSize.getH(bottom));
	}

	/**
	 * 更新加载图片数据线程
	 */
	public class PicAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// position is the index of the room whose image just finished downloading.
			int position = Integer.valueOf(values[0].toString());
			if (count == 0) {
				boolDownload = true;
			}
			// Once boolDownload is set, images for rooms 0 to 2 go into the slot with the same
			// index. Before that, only the current room's image is placed, into slot position % 3.
			if (boolDownload) {
				if ((position == 0) || (position == 1) || (position == 2)) {
					if (bmCache.checkPicExist(cxt, imageArray.get(position))) {
						rooms[position].setImage(imageArray.get(position));
					}
				}
			} else {
				if (position == count) {
					rooms[position % 3].setImage(imageArray.get(position));
				}
			}
			onCancelled();
		}
		
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			onCancelled();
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
		protected Object doInBackground(Object... params) {
			// Downloads every room image not yet in the bitmap cache, using the stored server and
			// token, and reports each success by index.
			httpClient = new MyHttpClient();	
			for (int i = 0, j = imageArray.size(); i < j; i++) {

				image = imageArray.get(i);
				if (!bmCache.checkPicExist(cxt, image)) {
					String imageUrl = server + "/tess/api/ips.php?getimagefile="
							+ image + "&token=" + token;
					System.out.println("image:" + image);
					try {
						DownloadDB.downImageFile(imageUrl, image,
								Conf.SDCARD, httpClient);
						// Progress is published only after a download succeeds; a failed one is
						// printed and skipped.
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	/**
	 * 下载音频
	 */
	private final class FileAsyncTask extends
			AsyncTask<Object, Object, Object> {
		
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			onCancelled();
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
			// The file path is rebuilt for the current room so that its existence can be checked
			// now.
			int n = Integer.valueOf(values[0].toString());
			fPath = new File(Conf.SDCARD_AUDIO + fileArray.get(count));
			// The audio is refreshed only when the file that arrived belongs to the room being
			// shown; n indexes newFileArray, not the rooms.
			if (newFileArray.get(n).equals(fileArray.get(count)) && fPath.exists()) {
				// 播放音频
				setMusic();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			httpClient = new MyHttpClient();
			//下载音乐
			for (int i = 0, j = newFileArray.size(); i < j; i++) {
				// Ids that are empty or already present in the audio directory are skipped.
				fPath = new File(Conf.SDCARD_AUDIO + newFileArray.get(i));

				if (!(fPath.exists()) && !newFileArray.get(i).equals("")) {
					String fileUrl = server
							+ "/tess/api/ips.php?getfile=" + newFileArray.get(i)
							+ "&token=" + token;
					System.out.println("file:" + newFileArray.get(i));
					try {
						DownloadDB.downImageFile(fileUrl, newFileArray.get(i), Conf.SDCARD_AUDIO, httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}

	/**
	 * 设置音频
	 */
	public void setMusic() {
		// Rebuilds the current room's audio after a download, refreshes the button image, and
		// plays a short animation on the music bar.
		getAudio();
		if (player != null && player.isPlaying()) {
			background = cxt.getResources().getDrawable(R.drawable.music_pause);
			btnMusic.setBackgroundDrawable(background);
			isPlaying = true;
		} else {
			if (musicNull == false) {
				background = cxt.getResources().getDrawable(R.drawable.music_play);
			} else {
				background = cxt.getResources().getDrawable(R.drawable.music_null);
			}
			btnMusic.setBackgroundDrawable(background);
			isPlaying = false;
		}
		// 音频动画
		Animation animMusic = AnimationUtils.loadAnimation(cxt, R.anim.img_show2);
		ll_music.setAnimation(animMusic);
		animMusic.start();
	}
	
	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {

		}

		@Override
		public int getCount() {
			// Auto mode exposes a single page; manual mode has one page per room.
			return signAuto ? 1 : idArray.size();
		}
		
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			Log.i(TAG, "mlistViews size:" + mListViews.size());
			Log.i(TAG, "idArray size:" + idArray.size());
			// With no views, no page can be created.
			if(mListViews.size()==0){
				return null;
			}
			// Page i uses view i % 3, the same slot setListView fills. If the view is still
			// attached, addView throws; the exception is printed and the same view is returned
			// anyway.
			try {
				((ViewPager)arg0).addView(mListViews.get(arg1%mListViews.size()), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListViews.get(arg1%mListViews.size());// 返回该view
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its view, so identity is the match test.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}
	}
	
	/**
	 * 用来控制Viewpager切换快慢
	 *
	 */
	public class FixedSpeedScroller extends Scroller {
		/**
		 * Every scroll uses this duration instead of the one ViewPager asks for, so page changes
		 * always take 500 ms.
		 */
		private int mDuration = 500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}
}
