/*
 * Runs a tour screen that pages through the stored tour's stops, shows each stop in one of three
 * reused room views, and plays the stop's audio through a MediaPlayer kept in a static field. init
 * reads the stops from the database into parallel per-stop lists and probes their audio. A message
 * posted from onCreate then builds the pager, the progress dots or bar, and either the manual
 * arrows or the auto-mode panel. In manual mode the arrows, the back key and swipes change count,
 * and onPageSelected refills the neighbouring room slot and swaps the audio. In auto mode a
 * 2-second timer asks the server where the visitor is and moves count forward through mHandler,
 * while a Bluetooth LE scan loop looks up the beacon minor last listed by the device adapter and
 * can hand over to NavigationActivity_ble. Two background tasks download missing images and audio
 * files, and the current stop is refreshed when its audio file arrives.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.net.belmerix.expo.constant.MyConst;
import cn.net.belmerix.expo.db.MyDatabase;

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

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.btlescan.adapters.LeDeviceListAdapter;
import uk.co.alt236.btlescan.containers.BluetoothLeDeviceStore;
import uk.co.alt236.btlescan.util.BluetoothLeScanner;
import uk.co.alt236.btlescan.util.BluetoothUtils;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

/**
 * Activity for one tour. Its own run() is the beacon step that handler2 repeats every 2 seconds
 * once the 5-second timer2 countdown has finished.
 */
@SuppressWarnings("unused")
public class NavigationActivity2 extends UIActivity implements Runnable {
	final String TAG = "NavigationActivity";
	private InitViewThread treadInitView;
	private DownloadInfoThread tread;
	private ViewPager mViewPager;
	private String[] getMap;
	private String server;
	private String token;
	private GetMap gm;
	private ImageView[] ivArray;
	/**
	 * Exactly three page views exist whatever the number of stops; page p is shown in views[p % 3]
	 * and filled through rooms[p % 3].
	 */
	private View[] views = new View[3];
	/**
	 * Static, so the list is shared by every instance; init replaces it with this screen's three
	 * views, and the adapter picks entry position % size.
	 */
	private static List<View> mListViews;
	private InitRoom[] rooms;
	private SeekBar bar;
	private int rowWidth;
	/**
	 * Number of stops, equal to idArray.size(); above 40 a seek bar replaces the dots.
	 */
	private int len;
	private int sum;
	private int num;
	/**
	 * Dots per progress row, chosen in initProgressBtns so the stops spread over at most four
	 * rows.
	 */
	private int lenSingle;
	private LinearLayout progressLL;
	private Button left;
	private Button right;
	private int oldPos;
	private int pos;
	/**
	 * Gap between small dots and between big dots; each dot gets half of it as left margin and
	 * half as right margin.
	 */
	private int sDistance;
	private int bDistance;
	private LinearLayout[] LLs;
	private LinearLayout.LayoutParams listLayoutParams;
	private LinearLayout.LayoutParams linearLayoutParams;
	private ViewPagerAdapter myAdapter;
	private Bitmap bitmap;
	private final int SECOND = 10;
	private String path;
	public String errInfo;
	public static String errInfo2 = "";
	
	private Animation myAnimation_Out;
	private TimeWidget time;
	
	/**
	 * Last playback position seen by updateThread; together with signPlayCount it detects playback
	 * that no longer advances.
	 */
	private int oldPlayPos = 0;
	
	private int signPlayCount = 0;
	private boolean signNull = true;
	private boolean signWifi = true;
	
	private boolean signLoading = false;
	
	private CustomProgressDialog prgBar;
	private ProgressDialog progressBar;

	/**
	 * Set by onPause when it paused running audio, so onResume knows to start it again.
	 */
	private boolean signPlayPuase = false;
	private boolean signTime = true;
	
	private File fPath;
	private File refPath;
	private SeekBar seekBar;
	private Drawable bg;
	private Drawable autoCheckIcon;
	private int getAutoH;
	private int getAutoW;
	private TextView txt_auto_title;
	private LayoutInflater mInflater;
	private Field mScroller;
	private Thread thread;
	
	//关于ibeacon的Activity的全局变量
	private BluetoothUtils mBluetoothUtils;
	private ListView deviceListView;
	/**
	 * True once getAudio has built a player for the current stop; clearing it makes the next
	 * getAudio build a fresh player and post updateThread again.
	 */
	public static boolean signPlay;
	private BluetoothAdapter mBTAdapter;
	private BluetoothLeScanner mScanner;
	private Handler handler2;
	private  SharedPreferences sp;
	public BluetoothLeDeviceStore mDeviceStore;
	public LeDeviceListAdapter mLeDeviceListAdapter;
	public ImageView img_loading;
	public ImageView img_loading_auto;
	private List<String> minorperson;//beacon的minor
	private String minor;
	private int placeid2;
	
	/**
	 * Place reported by the server poll; message 5 compares it with 243 to choose between
	 * DoorActivity and refreshing the stop.
	 */
	private int placeid = 214;
	private int imageid;
	private int count = 0;
	/**
	 * Page selected before the current one, -1 until the first selection; only a difference of
	 * exactly one triggers neighbour preloading.
	 */
	private int argOld = -1;
	//定时器
	private Timer timer;
	private TimerTask pollTask;
	private Bitmap[] bmArray = new Bitmap[2];
	private boolean signAuto;
	private TextView txt_auto;
	private LinearLayout ll_auto;
	private LinearLayout ll_gif;
	private LinearLayout.LayoutParams bigDotLayoutParams;
	private LinearLayout.LayoutParams smallDotLayoutParams;
	private boolean signAnim;
	private boolean signHide;
	private FrameLayout fLayout;
	private LayoutAnimationController controller;
	private LinearLayout llTitle;
	private LinearLayout ll_music;
	private String info;
	/**
	 * True when the screen opens on the last stop.
	 */
	private boolean sign = false;
	private TextView txt_err;
	/**
	 * False while the user drags the audio seek bar or the screen is paused; updateThread skips
	 * its work while it is false.
	 */
	private boolean signSbarTouch = true;
	private boolean sign2 = true;
	private boolean signQuestion;
	private LinearLayout ll_txt;
	private boolean bool = true;
	/**
	 * Index of the last stop confirmed by the poll or shown by the pager; the poll only moves
	 * count forward past it.
	 */
	private int countOld = -1;
	private boolean boolDownload;
	private boolean boolDownload2;
	private String ssid;
	
	
	/**
	 * Shared by all instances; owner decides which screen may release it in onDestroy.
	 */
	public static MediaPlayer player;
	private static NavigationActivity2 owner;// the newest screen, whose tour holds player
	public static Button btnMusic;
	/**
	 * Tells updateThread whether playback is expected: a player found stopped while this is true
	 * is handled as a finished track.
	 */
	public static boolean isPlaying = true;
	/**
	 * True while updateThread should track playback: set in auto mode and when the music button
	 * starts audio, cleared when the button pauses it.
	 */
	public static boolean signPause = true;
	
	/**
	 * Parallel lists: index i in each describes the same stop, in tour order with the first and
	 * last tour rows left out.
	 */
	private ArrayList<String> titleArray = new ArrayList<String>();
	private ArrayList<String> descriptionArray = new ArrayList<String>();
	private ArrayList<String> imageArray = new ArrayList<String>();
	private ArrayList<String> typeArray = new ArrayList<String>();
	private ArrayList<Integer> idArray = new ArrayList<Integer>();
	private ArrayList<Integer> collectArray = new ArrayList<Integer>();
	private ArrayList<String> providerArray = new ArrayList<String>();
	/**
	 * Audio file ids whose probe in init failed, queued for FileAsyncTask to download.
	 */
	private ArrayList<String> newFileArray = new ArrayList<String>();
	private ArrayList<String> fileArray = new ArrayList<String>();
	/**
	 * Saved playback position in milliseconds for each stop, 0 until that stop is left or paused.
	 */
	private ArrayList<Integer> posArray = new ArrayList<Integer>();	

	/**
	 * True when the current stop has no playable audio; it selects the music_null icon.
	 */
	private boolean musicNull = false;
	/**
	 * Index of the stop whose audio the player holds, -1 after fileNull; with signPlay set,
	 * getAudio rebuilds the player only when this differs from count.
	 */
	private int currId = -1;
	private boolean myClick = false;
	/**
	 * signTime lets the poll task and the countdown act again. The fade-in layout animation is
	 * replayed only while signLoading is false, and signLoading is then left true, so later
	 * restarts of the same instance skip it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		signTime = true;
		if(!signLoading && controller != null)
			fLayout.setLayoutAnimation(controller);
		signLoading = true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		// If auto mode left count one past the end, it is pulled back to the last stop: with 5
		// stops a count of 5 becomes 4.
		if(idArray != null){
			if(signAuto && count == idArray.size()){
				count --;
				currId = count;
				countOld = count;
			}
		}
		// Auto mode takes the stop from the intent's id extra, falling back to the stored id. num
		// records it so the beacon loop can tell whether a detected stop differs, and istwo
		// re-arms one beacon hand-over.
		if(signAuto){
			intent = getIntent();
		    ssid = intent.getStringExtra("ssid");
		    count = intent.getIntExtra("id",-1);
		    System.out.println("传过来的ID：？"+count);

		    if(count == -1){
		    	count = pre.getInt("id", 0);
		    }

		    num = count;
		    countOld = count;
		    currId = count;
		    sp.edit().putBoolean("istwo", true).commit();
		}
		// Starts the 5-second countdown after which scanning and the 2-second beacon loop begin.
		if(signAuto)
			initBle();
		
		// Playback that onPause paused starts again here, with the pause icon and seek-bar
		// tracking restored.
		if(signPlayPuase){
			if(player != null && !player.isPlaying()){
				signSbarTouch = true;
				signPlayPuase = false;
				
				player.start(); 
				
				bg = getResources().getDrawable(R.drawable.music_pause);
				btnMusic.setBackgroundDrawable(bg);
			}
		}
	}

	/**
	 * With signTime false, the poll task and MyDownTimer skip their work while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		signTime = false;
		
		// The position is stored in posArray so musicClick and onPageSelected can seek back to it;
		// when nothing was playing, signPlay is cleared so the next getAudio builds a new player.
		if(player != null && player.isPlaying()){
			signPlayPuase = true;
			signSbarTouch = false;
			
			isPlaying = false;
			player.pause();
			
			bg = getResources().getDrawable(R.drawable.music_play);
			btnMusic.setBackgroundDrawable(bg);
			posArray.set(count, player.getCurrentPosition());
		}else
			signPlay = false;
		// The pending start of the scan loop goes too; onResume starts it again in auto mode.
		timer2.cancel();
		handler2.removeCallbacks(this);
		
		// Scanning stops both through the scanner and through stopScan; only auto mode starts it
		// again, through initBle in onResume.
		mScanner.scanLeDevice(-1, false);
        stopScan();		
	}
	
	/**
	 * Only a first back press is handled here; other keys and repeats go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK ) && event.getRepeatCount() == 0) {
			// When the current room's getSignMove is false, back only calls setMinHeight on that
			// room and the screen stays open.
			if(rooms[count % 3].getSignMove()){
				// In manual mode away from the first stop, back steps one page left, and
				// setCurrentItem fires onPageSelected, which redraws the progress for the new
				// count. On the first stop or in auto mode, audio stops, count is saved under
				// count and the screen closes.
				if(count != 0 && !signAuto){
					if(len > 40)
						bar.setProgress(count);
					else
						updateIVBG();
					
					if(count == 1)
						left.setBackgroundResource(R.drawable.left_btn_unable);
					
					// The right button no longer moves count past the last page; a count equal to
					// idArray.size() would be pulled back before it is decremented.
					if(count == idArray.size())
						count = idArray.size() - 1;
					count--;
					
					mViewPager.setCurrentItem(count);
				}else{
					if(player != null){
						handler.removeCallbacks(updateThread);
						player.stop();
					}
					pre.edit().putInt("count", count).commit();
					
					finish();
					overridePendingTransition();	
				}
			}else{
				rooms[count % 3].setMinHeight();
			}
		} else{
            handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		handler.removeCallbacks(updateThread);
		// The static player is released unless a newer screen of this tour already holds it.
		if(owner == this){
			owner = null;
			if(player != null){
				player.release();
				player = null;
			}
		}
		
		if(player != null && player.isPlaying()){
			player.stop();
			handler.removeCallbacks(updateThread);
		}
		
		// The size check keeps titleArray.get and imageArray.get in range. A PNG named after the
		// stop's title in the app cache is renamed to the stop's image id unless a file with that
		// id already exists.
		if(titleArray.size() > count){
			System.out.println(titleArray.size() + "," + count);
			File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + titleArray.get(count) + ".png");
			File refPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageArray.get(count));
			if(fPath.exists() && !refPath.exists())
				fPath.renameTo(refPath);
		}
		
		// close cancels the poll timer; in auto mode it is not called here.
		if(!signAuto)
			close();
		
		// Stops the beacon loop and scanning, as onPause does.
		handler2.removeCallbacks(this);
		mScanner.scanLeDevice(-1, false);
        stopScan();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		// The Bluetooth objects, sp and handler2 are created before init and before onResume,
		// which uses sp and handler2.
		initBluetooth();
		// Claiming owner here means an older screen's onDestroy leaves the static player alone.
		owner = this;
		init();
		// Both download tasks read lists that init fills, imageArray and newFileArray, so they
		// start only after init.
		PicAsyncTask picAsyncTask = new PicAsyncTask();
		picAsyncTask.execute();
		
		FileAsyncTask fileAsyncTask = new FileAsyncTask();
		fileAsyncTask.execute();
		
		// setAuto relies on txt_auto, which init sets up.
		setAuto();
		prgBar = CustomProgressDialog.createDialog(cxt);
		prgBar.show();
		// run is called directly and only queues message 1. mHandler handles it after onCreate
		// returns, building the pager and starting the poll while prgBar is showing.
		treadInitView = new InitViewThread();
		treadInitView.run();
		signAuto = pre.getBoolean("auto", false);
		signTime = true;
		if(myClick){
			myClick();
			myClick = false;
		}

	}
	/**
	 * ButterKnife.inject binds annotated views; the scanner reports its results through
	 * mLeScanCallback into mDeviceStore.
	 */
	private void initBluetooth(){
		ButterKnife.inject(this);
        mDeviceStore = new BluetoothLeDeviceStore();
        mBluetoothUtils = new BluetoothUtils(this);
        mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
        /* Got a ListView in my layout */
        deviceListView = (ListView)findViewById(R.id.beacon_left_list);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        handler2 = new Handler();   
	}
	/**
	 * btnMusic is a static field that init reassigns, so the click listener is attached to this
	 * screen's button on each start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(btnMusic != null){
			btnMusic.setOnClickListener(musicClick);
			
		}
	}
	/**
	 * Runs once, from message 1 after init. It attaches the adapter, swaps in a fixed-speed
	 * scroller, builds the progress row and fills the three room slots for the current mode.
	 * signAnim is reset so the first slot filled gets the first animation.
	 */
	private void initRoom() {
		signAnim = true;
		Log.i("NavigationActivity", "init rooom mlistViewsize:" + mListViews.size());
		myAdapter = new ViewPagerAdapter();
		
		mViewPager.setAdapter(myAdapter);
		// If the mScroller field cannot be found or set, the exceptions are swallowed and the
		// pager keeps its default scroller.
		try {
			// 通过反射替换ViewPager的Scroller，使翻页速度固定
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), null);
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		
		initProgressBtns();
		if(!signAuto)
			initAutoUIOff();
		else
			initAutoUIOn();
		
	}
	
	
	/**
	 * sign is the auto flag. False shows the progress row and arrows and hides the auto panel with
	 * its spinner. True closes the progress dialog, shows the auto panel and hides the manual
	 * controls.
	 */
	private void show(boolean sign){
		if(!sign){
			progressLL.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			
			if(ll_auto != null){
				ll_auto.setVisibility(View.GONE);
				if(rotateAnim != null)
					rotateAnim.cancel();
			}
		}else{
			if(prgBar.isShowing())
				prgBar.dismiss();
			setAuto();
			
			progressLL.setVisibility(View.GONE);
			left.setVisibility(View.GONE);
			right.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The first call finds ll_auto, sizes it, and starts the rotating loading image and the
	 * checkbox image. Later calls only show the panel and restart the spinner if it exists.
	 */
	private void setAuto(){
		txt_auto.setVisibility(View.VISIBLE);
		if(ll_auto == null){
			ll_auto = (LinearLayout) findViewById(R.id.ll_auto);
			linearLayoutParams = setParams.setLLLPs(LayoutParams.FILL_PARENT, 200);
			ll_auto.setLayoutParams(linearLayoutParams);
			ll_auto.setPadding(0, setSize.getH(20), 0, 0);
			img_loading = (ImageView) findViewById(R.id.img_loading);
			// rotateAnim must exist before it is attached to the image below.
			initRotateAnim();
			img_loading = setImg(R.id.img_loading, R.drawable.loading, 40, 40, Conf.LINEAR_LAYOUT);
			img_loading.setAnimation(rotateAnim);
			rotateAnim.start();
			
			img_loading_auto = setImg(R.id.img_loading_auto, R.drawable.checkbox, 39, 40, Conf.LINEAR_LAYOUT, 0, 2, 10, 0);
			img_loading_auto.setOnTouchListener(autoTouch);
		}else{
			ll_auto.setVisibility(View.VISIBLE);
			
			if(rotateAnim != null){
				img_loading.setAnimation(rotateAnim);
				rotateAnim.start();
			}
		}
	}
	
	/**
	 * Empties the per-stop lists before init refills them from the database.
	 */
	private void clearArray(){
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
	 * Loads the tour and prepares every view except the pager's content: server settings, the
	 * starting stop, the per-stop lists, the audio probe, the header and music bar, the auto
	 * checkbox and the page listener. The order matters, since getAudio needs btnMusic and seekBar
	 * to be set.
	 */
	public void init() {
		server = pre.getString("server", "");
		token = pre.getString("token", "");
		gm = new GetMap(cxt, server, token);
		
		signAuto = pre.getBoolean("auto", false);
		
		time = (TimeWidget) findViewById(R.id.clock);
		time.setPadding(0, 0, setSize.getW(3), setSize.getH(2));	
		time.setTextColor(getResources().getColor(R.color.white));
		time.setTextSize(DisplayUtil.px2sp(cxt, 25));
		
		sum = 3;
		rooms = new InitRoom[sum];

		for (int i = 0; i < sum; i++) 
			rooms[i] = new InitRoom();
		
		// Starting stop: in auto mode the intent's id extra, else the stored id; in manual mode
		// the stored count. currId and countOld follow it.
		if(signAuto){
			intent = getIntent();
		    count = intent.getIntExtra("id",-1);

		    if(count == -1){
		    	count = pre.getInt("id", 0);
		    }
		}else{
			intent = getIntent();
			count = pre.getInt("count", 0);
		}
		currId = count;
		countOld = count;

		clearArray();
		
		// Rows are ordered by sequence, with null sequences last and tourstopid breaking ties. The
		// inner joins drop stops that have no title translation or no place type; a missing
		// description gives empty text.
		c = db.rawQuery("select provider, collect, "
				+ "place.placeid, placetype, "
				+ "IFNULL( imageid1,'') as path, "
				+ "IFNULL( t1.chinese,'') as ch1, "
				+ "IFNULL( t1.english,'') as eng1, "
				+ "IFNULL( t2.chinese,'') as ch2, "
				+ "IFNULL( t2.english,'') as eng2 "
				+ "from tourstop join place on place.placeid = tourstop.placeid "
				+ "join translation as t1 on t1.original = place.title "
				+ "left join translation as t2 on t2.original = place.description "
				+ "join placetype on placetype.placetypeid = place.placetypeid "
				+ "ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// 正式的名录中去除第一个和最后一个的地点
				if (i != 0 && i != c.getCount() - 1) {
					// For example, 7 tour rows give 5 stops, and stop 0 is tour row 1.
					titleArray.add(GetSqlStr.getSqlName(c, "ch1","eng1"));
					descriptionArray.add(GetSqlStr.getSqlName(c, "ch2","eng2"));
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
		// The same ordering without the joins gives each stop's audio id. fileArray lines up with
		// the other lists by index only when every tour row also passed the first query's joins.
		c = db.rawQuery("select placeid from tourstop "
				+ "ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// 正式的名录中去除第一个和最后一个的地点
				if (i != 0 && i != c.getCount() - 1) {
					// Only the first audio row is kept, or an empty id when there is none.
					Cursor c2 = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = " + c.getString(c.getColumnIndex("placeid")), null);
					if(c2.getCount() > 0){
						c2.moveToFirst();
						fileArray.add(c2.getString(c2.getColumnIndex("fileid")));
					}else
						fileArray.add("");
					c2.close();
				}
			}
		}
		
		c.close();
		
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		
		// Both branches inflate a fresh room layout and rebind rooms[i] to it, so mListViews
		// always ends up holding three new views.
		for (int i = 0; i < sum; i++) {			
			if(views[i] == null){
				views[i] = mInflater.inflate(R.layout.room, null);
						

				rooms[i].setInitRoom(sh, sw, views[i], cxt,
						db, bmCache, handler, updateThread, bg, setSize,
						signAuto, pre, language);
				mListViews.add(views[i]);
			}else{
				views[i] = mInflater.inflate(R.layout.room, null);
				
				rooms[i].setInitRoom(sh, sw, views[i], cxt,
						db, bmCache, handler, updateThread, bg, setSize,
						signAuto, pre, language);
				mListViews.add(views[i]);
			}
		}
		
		String path;
		
		// Each audio file is opened once as a probe. When MediaPlayer.create fails or returns null
		// for a non-empty id, the id is queued in newFileArray for FileAsyncTask and any cached
		// copy is deleted. Each probe is released before the next, and the last after the loop.
		int n = fileArray.size();
		for(int i = 0 ; i < n; i++){
			path = fileArray.get(i);
			if(player != null){
				player.release();
				player = null;
			}
			try {
				player = MediaPlayer.create(getApplicationContext(),
						GetFileUri.getFileinSD(path));
			} catch (Exception e) {
				player = null;
			}
			
			if(!path.trim().equals("") && player == null){
				newFileArray.add(path);
				File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + path);
				if(fPath.exists())
					fPath.delete();
			}
		}
		if(player != null){
			player.release();
			player = null;
		}
		System.out.println(newFileArray);
		
		if (count == idArray.size() - 1)
			sign = true;
		
		// Children fade in in reverse order, each starting 0.3 of the animation's duration after
		// the one before.
		Animation anim = AnimationUtils.loadAnimation(cxt, R.anim.fade_in);
		controller = new LayoutAnimationController(anim);
		controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
		controller.setDelay(0.3f);
				
		fLayout = (FrameLayout) findViewById(R.id.fLayout);
    	fLayout.setBackgroundColor(getResources().getColor(R.color.blue));
    	fLayout.setLayoutAnimation(controller);
    	
		
		// 标题背景
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		FrameLayout.LayoutParams llTitleParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(60)); 
		llTitle.setLayoutParams(llTitleParams);
		
		
		bg = cxt.getResources().getDrawable(R.drawable.navigation_title_bg);
		llTitle.setBackgroundDrawable(bg);	
		
		// These params size btnMusic; listLayoutParams is replaced by wrap-content params after
		// getAudio.
		listLayoutParams = setParams.setLLLPs(60, 44);
		listLayoutParams.leftMargin = setSize.getW(5);
		
		ll_music = (LinearLayout) findViewById(R.id.ll_music);
		btnMusic = (Button) findViewById(R.id.btnMusic);
		btnMusic.setLayoutParams(listLayoutParams);
		
		bg = getResources().getDrawable(R.drawable.music_null);
		btnMusic.setBackgroundDrawable(bg);
		
		seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		bg = cxt.getResources().getDrawable(R.drawable.seekbar_color3);
		seekBar.setProgressDrawable(bg);

		bg = cxt.getResources().getDrawable(R.drawable.seekbar_thumb2);
		seekBar.setThumb(bg);

		seekBar.setLayoutParams(setParams.setLLLPs(215, LayoutParams.WRAP_CONTENT));		
		seekBar.setPadding(setSize.getW(20), 0, setSize.getW(23), 0);

		seekBar.setOnSeekBarChangeListener(seekBarChange);
		
		// signPlay is cleared so that getAudio builds a player for the starting stop.
		signPlay = false;
		getAudio();
		
		listLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		
		if(signAuto)
			autoCheckIcon = getResources().getDrawable(R.drawable.checkbox);
		else
			autoCheckIcon = getResources().getDrawable(R.drawable.checkbox_empty);
		
		txt_auto_title = (TextView) findViewById(R.id.txt_auto_title);
		txt_auto_title.setTextSize(DisplayUtil.px2sp(cxt, 21));
		txt_auto_title.setText(getResources().getString(R.string.navigation_txt_auto));

		
		getAutoH = setSize.getH(37);
		getAutoW = setSize.getW(getAutoH, 36, 37);

		autoCheckIcon.setBounds(0,0,getAutoW,getAutoH);
		
		txt_auto_title.setCompoundDrawables(autoCheckIcon, null, null, null);
		txt_auto_title.setOnTouchListener(autoTouch);
		
		myAnimation_Out = AnimationUtils.loadAnimation(cxt, R.anim.ani_out_2);
		myAnimation_Out.setFillAfter(true);	

		mViewPager = (ViewPager) findViewById(R.id.myPager);
		mViewPager.setPadding(0, setSize.getH(70), 0, 0);
		
		mViewPager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, setSize.getH(815)));
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {	
				// pos must be read before getAudio, which releases the old stop's player and
				// builds the new one; the new stop's saved position is applied afterwards.
				if(player != null)
					pos = player.getCurrentPosition();
				else
					pos = 0;
				
				bool = true;
				
				count = position;
				countOld = position;
				pre.edit().putInt("count", count).commit();
				
				// updateThread tracks playback only when signPause is true, which here means auto
				// mode.
				if(!signAuto)
					signPause = false;
				else
					signPause = true;
				
				getAudio();
					
				setPro();
				if(player != null){
					player.seekTo(posArray.get(count));
					seekBar.setMax(player.getDuration());
					seekBar.setProgress(player.getCurrentPosition());
				}
				
				if(count > 0){
					bg = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
					left.setBackgroundDrawable(bg);
				}
				
				// A one-step move preloads the page beyond the new one into the slot that will
				// show it, and stores the old stop's position. Forward from 4 to 5: slot (5 % 3 +
				// 1) % 3 = 0 gets page 6, and pos goes to posArray[4]. Back from 5 to 4: slot (4 %
				// 3 + 2) % 3 = 0 gets page 3, and pos goes to posArray[5]. Moving forward onto the
				// last stop, or jumping further, does neither.
				if (position - argOld == 1 && argOld != -1) {
					if(position < idArray.size() - 1){
						setUI(((position % 3 + 1) % 3), position + 1);
						posArray.set(position - 1, pos);
					}
				} else if (position - argOld == -1 && argOld != -1) {
					if(position != 0){
						setUI(((position % 3 + 2) % 3), position - 1);
						posArray.set(position + 1, pos);
					}else{
						posArray.set(position + 1, pos);
					}
				}
				argOld = position;

				
				// The icon follows the new player's state: pause while playing, otherwise play, or
				// music_null when the stop has no audio.
				if(player != null && player.isPlaying()){
					bg = cxt.getResources().getDrawable(R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(bg);
					isPlaying = true;
				}else{
					if(!musicNull)
						bg = cxt.getResources().getDrawable(R.drawable.music_play);
					else
						bg = cxt.getResources().getDrawable(R.drawable.music_null);
					
					btnMusic.setBackgroundDrawable(bg);	
					isPlaying = false;
				}
			}
			
			private void setUI(int listIndex, int pageIndex) {
				setListView(listIndex, pageIndex);
			}
			
		});
		
    	
    	// The auto label and the error text are set up only on the first init.
    	if(txt_auto == null){
			//AUTO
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
	 * Builds the arrows and the progress indicator: up to 40 stops get rows of dots, and more get
	 * a MySeekBar whose max is the stop count.
	 */
	public void initProgressBtns() {
		//progress
		progressLL = (LinearLayout) findViewById(R.id.progressLL);
		progressLL.setLayoutParams(setParams.setLLLPs(LayoutParams.MATCH_PARENT, 155));
		
		right = (Button) findViewById(R.id.rightBtn);
		left = (Button) findViewById(R.id.leftBtn);

		bg = cxt.getResources().getDrawable(R.drawable.right_btn_selector);
		right.setBackgroundDrawable(bg);
		
		bg = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
		left.setBackgroundDrawable(bg);
		
		if(count == 0){
			bg = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(bg);
		}
		
		getH = setSize.getH(130);
		getW = setSize.getW(getH, 130, 130);
		linearLayoutParams = new LinearLayout.LayoutParams(getW, getH);
		setMargins(linearLayoutParams, 10, 0, 10, 5);
		
		
		right.setLayoutParams(linearLayoutParams);
		right.setOnClickListener(myListener);

		left.setLayoutParams(linearLayoutParams);
		left.setOnClickListener(myListener);
		

		ivArray = new ImageView[idArray.size()];
		
		len = ivArray.length;
		// Dots per row. Up to 10 stops fit one row, and 0 gives 10. 11 to 20 use two rows, so 15
		// gives 8. 21 to 30 use three, so 25 gives 9 and 26 gives 10. 31 to 40 use four, so 35
		// gives 9.
		if (len <= 10) {
			lenSingle = len % 10;
			lenSingle = lenSingle == 0 ? 10 : lenSingle;
		}else if(len <= 20){
			/*  奇数：(len-1)/2+1		偶数：len/2		*/
			if(len % 2 == 0)
				lenSingle = len / 2;
			else
				lenSingle = (len - 1) / 2 + 1;
		}else if(len <= 30){
			/*  三周：. . . -> len/3 | 2~3~2~3 -> (len-1)/3+1 | 1~2 ; 2~1~2 -> (len+1)/3+1 | 2~1 */
			if(len % 3 == 0)
				lenSingle = len / 3;	
			else if( (len - 1) % 3 == 0)
				lenSingle = (len - 1) / 3 + 1;
				else if( (len + 1) % 3 == 0)
					lenSingle = (len + 1) / 3 + 1;
		}else if(len <= 40){
			/*  Four	  */
				if(len % 4 == 0)
					lenSingle = len / 4;
				else
					lenSingle = (len - 1) / 4 + 1;
		}
		
		bar = (MySeekBar) findViewById(R.id.seekBar);
		bg = cxt.getResources().getDrawable(R.drawable.seekbar_color);
		bar.setProgressDrawable(bg);

		bg = cxt.getResources().getDrawable(R.drawable.seekbar_thumb);
		bar.setThumb(bg);
		
		if(len > 40){
			bar.setLayoutParams(setParams.setLLLPs(290, LayoutParams.WRAP_CONTENT));
			bar.setMax(len);
			bar.setProgress(count);
		}else{
			bar.setLayoutParams(setParams.setLLLP(0, 0));
			bar.setVisibility(View.INVISIBLE);
			rowWidth = setSize.getW(255);
			
			// Spacing splits the width left over in a row into lenSingle + 1 gaps; when setSize
			// gives 255 for the row and 15 per dot, 8 dots give (255 - 120) / 9 = 15.
			sDistance = (rowWidth - setSize.getW(15) * lenSingle) / (lenSingle + 1); 
			bDistance = (rowWidth - setSize.getW(27) * lenSingle) / (lenSingle + 1); 
			
			// The row count is len / 10 rounded up, which covers the rows lenSingle needs in each
			// range; for example, 25 stops at 9 per row need 3 rows.
			int sum = len / 10;
			if (len % 10 == 0)
				LLs = new LinearLayout[sum];
			else
				LLs = new LinearLayout[sum + 1];
			
			for (int i = 0; i < LLs.length; i++) {
				LLs[i] = new LinearLayout(this);
				LLs[i].setOrientation(LinearLayout.HORIZONTAL);
				LLs[i].setLayoutParams(setParams.setLLLP(rowWidth, setSize.getH(25)));
				LLs[i].setGravity(Gravity.CENTER);
			}
			
			if(len < 10 && LLs.length > 0)
				LLs[0].setGravity(Gravity.CENTER);
						
			smallDotLayoutParams = new LinearLayout.LayoutParams(
					setSize.getW(15), setSize.getH(15));
			bigDotLayoutParams = new LinearLayout.LayoutParams(
					setSize.getW(25), setSize.getH(25));
			
			// A new row starts every lenSingle dots, so with 8 per row dot 8 opens the second row.
			// The first dot starts big as the initial highlight, and updateIVBG moves the
			// highlight later.
			int countLLs = 0;
			for (int i = 0; i < len; i++) {
				ivArray[i] = new ImageView(cxt);
				ivArray[i].setScaleType(ImageView.ScaleType.FIT_XY);

				setDotMargins();
				
				if (i != 0) {
					ivArray[i].setImageBitmap(bmCache.getBitmap(R.drawable.progress_off, cxt));
					ivArray[i].setLayoutParams(smallDotLayoutParams);
				} else {
					ivArray[i].setImageBitmap(bmCache.getBitmap(R.drawable.progress_on, cxt));
					ivArray[i].setLayoutParams(bigDotLayoutParams);
				}

				if (i % lenSingle == 0 && i != 0)
					countLLs++;

				LLs[countLLs].addView(ivArray[i]);
			}

			for (LinearLayout ll : LLs)
				progressLL.addView(ll);
			setBmRecycled();
		}
		
		right.setVisibility(View.VISIBLE);
		left.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Drops the reference to bitmap when it is set and not recycled.
	 */
	private void setBmRecycled(){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.isRecycled();
			bitmap = null;
		}
	}

	/**
	 * Shows the dot at count with the big image and params and shrinks the others. It needs the
	 * dot rows, so callers use it only when len is 40 or less.
	 */
	public void updateIVBG() {
		setDotMargins();
		
		for (int i = 0; i < ivArray.length; i++) {
			if (count != i) {
				ivArray[i].setImageBitmap(bmCache.getBitmap(R.drawable.progress_off, cxt));
				ivArray[i].setLayoutParams(smallDotLayoutParams);
			} else {
				ivArray[i].setImageBitmap(bmCache.getBitmap(R.drawable.progress_on, cxt));
				ivArray[i].setLayoutParams(bigDotLayoutParams);
			}
		}
	}
	
	/**
	 * Puts half of each gap on both sides of a dot, so neighbours sit a full gap apart. When the
	 * params, context or cache are missing, it rebuilds the progress row through initProgressBtns
	 * instead.
	 */
	private void setDotMargins(){
		if(smallDotLayoutParams == null || cxt == null || bmCache == null){
			initProgressBtns();
			Log.e(TAG, "sLLP is null");
		}else{
			smallDotLayoutParams.setMargins(sDistance / 2, 0,
					sDistance / 2, 0);
			bigDotLayoutParams.setMargins(bDistance / 2, 0,
					bDistance / 2, 0);

		}
	}
	
	/**
	 * Rebuilds the context, screen size helpers, dot params, bitmap cache and database, then
	 * reloads the stops by appending to the per-stop lists, so those lists should be empty
	 * beforehand. ivArray is sized to match but holds no images.
	 */
	private void restoreNullParams(){
		cxt = this;
		
		DisplayMetrics dm;
		dm = getResources().getDisplayMetrics();
		sw = dm.widthPixels;
		sh = dm.heightPixels;
		System.out.println("sw:" + sw + ",sh:" + sh);
		
		setSize = new SetSize(sw, sh);
		setParams = new SetLayoutParams(setSize);
		
		smallDotLayoutParams = new LinearLayout.LayoutParams(
				setSize.getW(15), setSize.getH(15));
		
		bigDotLayoutParams = new LinearLayout.LayoutParams(
				setSize.getW(25), setSize.getH(25));
		
		bmCache = BitmapCache.getInstance();
		
		if(db == null){
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}
		
		c = db.rawQuery("select provider, collect, "
				+ "place.placeid, placetype, "
				+ "IFNULL( imageid1,'') as path, "
				+ "IFNULL( t1.chinese,'') as ch1, "
				+ "IFNULL( t1.english,'') as eng1, "
				+ "IFNULL( t2.chinese,'') as ch2, "
				+ "IFNULL( t2.english,'') as eng2 "
				+ "from tourstop join place on place.placeid = tourstop.placeid "
				+ "join translation as t1 on t1.original = place.title " 
				+ "left join translation as t2 on t2.original = place.description "
				+ "join placetype on placetype.placetypeid = place.placetypeid "
				+ "ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// 正式的名录中去除第一个和最后一个的地点
				if (i != 0 && i != c.getCount() - 1) {
					titleArray.add(GetSqlStr.getSqlName(c,"ch1","eng1"));
					descriptionArray.add(GetSqlStr.getSqlName(c,"ch2","eng2"));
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

	private void startProgressDialog(){
		if(progressBar != null)
			progressBar.show();
	}
	
	private void stopProgressDialog(){
		if(progressBar != null)
			progressBar.dismiss();
	}
	
	/**
	 * Serves the three reused views. In auto mode it reports one page, so the pager stays on the
	 * first view, and changes of stop show up by refilling rooms[0].
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			
			return signAuto?1:idArray.size();
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(View collection, int position) {

			Log.i(TAG, "mlistViews size:" + mListViews.size());
			Log.i(TAG, "idArray size:" + idArray.size());
			if (mListViews.size() == 0) {
				return null;
			}
			// destroyItem keeps views attached, so adding a view that is already in the pager
			// throws; the exception is caught and the same view is returned.
			try {
				((ViewPager) collection).addView(mListViews
						.get(position % mListViews.size()), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mListViews.get(position % mListViews.size());

		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}

		@Override
		public void finishUpdate(View arg0) {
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
	}
	
	/**
	 * Runs on the main thread and receives the start-up signal and the poll's results. 1 builds
	 * the pager and starts the poll; 2 redraws the slots around count; 3 arrives on each poll tick
	 * and does nothing; 4 shows a connection error; 5 follows a stop the poll moved to.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				initRoom();
				
				tread = new DownloadInfoThread();
				// run schedules the 2-second poll on a Timer; it does not start a thread itself.
				tread.run();
				
				show(signAuto);
				
			}else if(msg.what == 2){
				if(!signAuto){
					// Pages count - 1 to count + 1 go into slot page % 3, matching the view the
					// adapter shows for each page, and the fourth pass only jumps to count. Page
					// -1 is rejected by setListView before its slot is used.
					for(int i = 0; i < 4; i++){
						if(i < 3){
							int param = count - 1 + i;
	
							if(param < idArray.size())
								setListView(param % 3, param);
						}
						
						if(i == 3){
							mViewPager.setCurrentItem(count);
						}
					}
				}else{
					if(txt_err.isShown() && !txt_err.getText().toString().equals(info))
						txt_err.setVisibility(View.INVISIBLE);
					
					finish(count, count);
				}
			}else if(msg.what == 3){
				
			}else if(msg.what == 4){
				txt_err.setVisibility(View.VISIBLE);
				
				// The error is grey with its own texts when the intent's ssid extra equals
				// ssidString, and red otherwise.
				if(ssid != null && ssid.equals(ssidString )){
					txt_err.setTextColor(getResources().getColor(R.color.lightgrey));
					errInfo = getResources().getString(R.string.auto_wifi_2);
					errInfo2 = getResources().getString(R.string.auto_wifi_5);
					txt_err.setText(errInfo);
				}else{
					txt_err.setTextColor(getResources().getColor(R.color.red));
					errInfo = getResources().getString(R.string.auto_wifi_4);
					txt_err.setText(getResources().getString(R.string.auto_wifi_3) + errInfo);
				}
					
			}else if(msg.what == 5){
				// Reported place 243 hands over to DoorActivity and closes this screen; any other
				// place reloads the audio for the new count and refills the slots from it.
				if(player != null && player.isPlaying())
					player.pause();
				if(placeid == 243){
					intent.putExtra("sign", "left");
					
					intent.setClass(cxt, DoorActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					close();
					finish();
				}else{
					getAudio();
					initAutoUIOn();
					if(player != null && player.isPlaying()){
						bg = cxt.getResources().getDrawable(R.drawable.music_pause);
						btnMusic.setBackgroundDrawable(bg);
						isPlaying = true;
					}else{
						if(!musicNull)
							bg = cxt.getResources().getDrawable(R.drawable.music_play);
						else
							bg = cxt.getResources().getDrawable(R.drawable.music_null);
						
						btnMusic.setBackgroundDrawable(bg);	
						isPlaying = false;
					}
				}
			}
		}
	};

	/**
	 * Has no messages of its own; it only runs the posts of updateThread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Posts itself again with no delay, so it keeps running on the main thread until
	 * removeCallbacks. It acts only while the seek bar is not being dragged and signPause is set.
	 */
	private Runnable updateThread = new Runnable() {
		@Override
		public void run() {
				if(signSbarTouch && signPause){
					if(player != null){
						// A player that is not playing while isPlaying says it should be is
						// handled as finished: it rewinds, resets the saved position and shows the
						// play or music_null icon.
						if(!player.isPlaying() && isPlaying){
							seekBar.setProgress(0);
							player.seekTo(0);
							
							posArray.set(count, 0);
							
							if(!musicNull)
								bg = cxt.getResources().getDrawable(R.drawable.music_play);
							else
								bg = cxt.getResources().getDrawable(R.drawable.music_null);
							
							btnMusic.setBackgroundDrawable(bg);
							
							isPlaying = false;
							signAuto();
						}else{
							if(!musicNull){
								seekBar.setMax(player.getDuration());
								seekBar.setProgress(player.getCurrentPosition());
								
								// Each run that finds the same non-zero position as the run before
								// counts up, and the tenth such run sets isPlaying, so a player
								// that has stopped advancing takes the finished branch on a later
								// run.
								if(oldPlayPos == player.getCurrentPosition() && oldPlayPos != 0 && signPause){
									signPlayCount ++;
									if(signPlayCount == 10){
										isPlaying = true;
										signPlayCount = 0;
									}
								}
								
								oldPlayPos = player.getCurrentPosition();
							}
						}
					}
				}

				handler.post(updateThread);
		}
	};

	private void signAuto(){
	}
	
	/**
	 * Returning true for every event, ACTION_DOWN included, keeps the gesture on this view so that
	 * ACTION_UP arrives. On release, the first use shows the auto-mode dialog, whose button
	 * toggles the mode, and clears the dialog preference; later releases toggle the mode directly.
	 */
	View.OnTouchListener autoTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				if(pre.getBoolean("dialog", true)){
					getDialog(cxt, getResources().getString(R.string.dialog_auto)).show();
					
					pre.edit().putBoolean("dialog", false).commit();
				}else
					getAutoTouch();
			}
			return true;
		}
	};
	
	private View.OnClickListener myListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == right){
				// Arriving at the last page sets sign2, so the next right press opens
				// SurveyActivity while count stays a page index. sign2 stays true until some page
				// change, so a first press on the last page goes straight to the survey.
				if(count < ivArray.length - 1){
					sign2 = false;
					// count moves before setCurrentItem, and onPageSelected then sets it to the
					// same page.
					mViewPager.setCurrentItem(++count);
					if(len > 40){
						bar.setProgress(count);
						if(count == len)
							bar.setProgress(100);
					}else
						updateIVBG();
				}
				
				if(count == 1){
					bg = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
					left.setBackgroundDrawable(bg);
				}
				
				System.out.println(count + "," + ivArray.length);
				// 已到最后一页时进入问卷
				if(count == ivArray.length || sign2){
					intent.putExtra("sign", "left");
					intent.setClass(cxt, SurveyActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				
				sign2 = count == ivArray.length - 1;
			}else if(v == left){
				// Pressing left disarms the survey, so afterwards the survey opens only on a right
				// press that follows another right press ending on the last page.
				sign2 = false;
				// A past-the-end count (the right button no longer sets one) is undone first.
				if(count == ivArray.length)
					count--;
				
				if(count > 0){
					mViewPager.setCurrentItem(--count);
					if(len > 40){
						bar.setProgress(count);
						if(count == 0)
							bar.setProgress(0);
					}else
						updateIVBG();
				}
				
				// At the first stop the left arrow shows its disabled image, and pressing it there
				// changes nothing.
				if(count == 0){
					bg = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
					left.setBackgroundDrawable(bg);
				}
			}
		}
	};
	
	/**
	 * Builds scaled params with a right margin for an icon; it only sets listLayoutParams.
	 */
	private void setWiFiImg(){
		getH = setSize.getH(32);
		getW = setSize.getW(getH, 40, 32);			
		listLayoutParams = new LinearLayout.LayoutParams(getW, getH);
		listLayoutParams.rightMargin = setSize.getH(5);
	}
	
	/**
	 * slot is the index in rooms, not the page. i is the page, and a page outside
	 * idArray is ignored. signAnim flips on every call, so neighbouring slots get alternating
	 * animations.
	 */
	private void setListView(int slot, int i) {
		// Pages outside idArray return before the slot is touched, so the slot -1 that comes with
		// page -1 is never used.
		if (i >= idArray.size() || i < 0)
			return;

		Cursor c = db.rawQuery("select * from question where placeid = "
				+ String.valueOf(idArray.get(i)), null);
		
		System.out.println("ID是多少：" + String.valueOf(idArray.get(i)));
		// signQuestion is true when the place has no question rows.
		if(c.getCount() > 0)
			signQuestion = false;
		else 
			signQuestion = true;
		c.close();
			
		path = "";
		c = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = "
						+ String.valueOf(idArray.get(i)), null);
		
		// The loop keeps the last audio row's id, while getAudio takes the first.
		if (c.getCount() > 0) {
			while (c.moveToNext())
				path = c.getString(c.getColumnIndex("fileid"));
		}
		c.close();
		
		signHide = false;
		rooms[slot].setParams(titleArray.get(i), 
				descriptionArray.get(i), 
				collectArray,
				imageArray.get(i),
				signAnim,
				signHide,
				providerArray.get(i),
				signQuestion,
				typeArray.get(i),
				idArray.get(i), 
				path,
				i,
				signAuto,
				idArray.get(i));
		
		rooms[slot].hideBtnsLL.setVisibility(View.VISIBLE);
		rooms[slot].setBtnAnims();
		
		signAnim = !signAnim;
	}
	
	/**
	 * Moves the progress indicator to count and sets the left arrow's image: enabled at stop 1,
	 * disabled at stop 0.
	 */
	private void setPro(){
		if(len > 40){
			bar.setProgress(count);
			if(count == 0)
				bar.setProgress(0);
		}else{
			updateIVBG();
		}
		
		if(count == 1){
			bg = cxt.getResources().getDrawable(R.drawable.left_btn_selector);
			left.setBackgroundDrawable(bg);
		}
		
		if(count == 0){
			bg = cxt.getResources().getDrawable(R.drawable.left_btn_unable);
			left.setBackgroundDrawable(bg);
		}
	}

	
	/**
	 * Loads the current stop's audio into the static player. With signPlay clear it always builds
	 * a new player and posts updateThread; with signPlay set it rebuilds only when currId differs
	 * from count. Only auto mode starts playback here.
	 */
	private void getAudio(){
		signNull = true;
		
		// An out-of-range count returns before any query is run.
		if(count >= idArray.size() || count < 0)
			return;

		path = "";
		Cursor c = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = "
				+ String.valueOf(idArray.get(count)), null);
		
		// Audio counts as present only when its file exists in Conf.SDCARD_AUDIO; otherwise
		// fileNull disables the controls.
		if (c.getCount() > 0) {
			c.moveToFirst();
			path = c.getString(c.getColumnIndex("fileid"));
			
			fPath = new File(Conf.SDCARD_AUDIO + path);
			
System.out.println("声音：" + path);
			if(fPath.exists()){
				btnMusic.setClickable(true);
				bg = getResources().getDrawable(R.drawable.music_play);
				btnMusic.setBackgroundDrawable(bg);
				
				seekBar.setVisibility(View.VISIBLE);
				musicNull = false;
				
				if(!signPlay){
					handler.post(updateThread);
					// A player left from an earlier page is released first.
					if(player != null)
						player.release();
					// MediaPlayer.create returns null when it cannot prepare the file. start then
					// throws in auto mode and the catch marks the stop silent, and the null check
					// below covers manual mode.
					player = MediaPlayer.create(getApplicationContext(), GetFileUri.getFileinSD(path));
					signPlay = true;
					
					try{
						if(signAuto){
							player.start();
							
							signPlay = true;
							isPlaying = true;
							bg = cxt.getResources().getDrawable(R.drawable.music_pause);
						}
					}catch(Exception e){
						fileNull();
						signPlay = false;
System.out.println("mp3无法读取");
					}
					// bg is the play icon set above, or the pause icon when auto mode started
					// playback.
					btnMusic.setBackgroundDrawable(bg);
					
					if(player == null){
						fileNull();
						signPlay = false;
					}
				}else{
					try {
						// When currId already equals count, the current player is kept as it is.
						if(player != null && currId != count){
							currId = count;
							
							if(player.isPlaying())
								player.stop();
							player.release();
							
							player = MediaPlayer.create(getApplicationContext(), GetFileUri.getFileinSD(path));
							signPlay = true;
							
							try {
								if(signAuto){
									player.start();
									
									signPlay = true;
									isPlaying = true;
									bg = cxt.getResources().getDrawable(R.drawable.music_pause);
								}
							} catch (Exception e) {
								signPlay = false;
								fileNull();
System.out.println("mp3无法读取");
							}
							
							btnMusic.setBackgroundDrawable(bg);
							isPlaying = true;
							
							if(player == null){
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
			}else
				fileNull();
		}else{
			// With no audio row the controls are disabled, and any playback left from the previous
			// stop is stopped.
			fileNull();

			try {
				if(player != null && player.isPlaying())
					player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
		c.close();
	}
	
	/**
	 * Setting currId to -1 makes the next getAudio with signPlay set rebuild the player.
	 */
	private void fileNull(){
		btnMusic.setClickable(false);
		seekBar.setVisibility(View.INVISIBLE);
		musicNull = true;
		signNull = false;
		
		currId = -1;
		signAuto();
	}
	
	/**
	 * Dragging suspends the refresh in updateThread. On release the player seeks to the progress
	 * value, which is in milliseconds because the max is the track duration.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {       
        }

		@Override
        public void onStartTrackingTouch(SeekBar seekBar) {
    		signSbarTouch = false;
        }

		@Override
        public void onStopTrackingTouch(SeekBar seekBar) {
			if(player != null)
    			player.seekTo(seekBar.getProgress());

    		signSbarTouch = true;
        }
    };
	
	/**
	 * Ignored until getAudio has built a player. Starting seeks to the stop's saved position and
	 * sets signPause so updateThread tracks it; pausing saves the position and clears signPause.
	 */
	View.OnClickListener musicClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			if(signPlay){
				if(!isPlaying && player != null){
					signPause = true;
					try {
						player.seekTo(posArray.get(count));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					player.start();
					
					bg = cxt.getResources().getDrawable(R.drawable.music_pause);
					btnMusic.setBackgroundDrawable(bg);

					isPlaying = true;
				}else{
					if(player != null){
						signPause = false;
						
						isPlaying = false;
						pos = player.getCurrentPosition();
						posArray.set(count, pos);
						player.pause();
						
						bg = cxt.getResources().getDrawable(R.drawable.music_play);
						btnMusic.setBackgroundDrawable(bg);
					}
				}
			}
		}
	}; 

	/**
	 * When the countdown ends while the screen is visible, it moves count on by one and lets
	 * finish load the next stop.
	 */
	public class MyDownTimer extends CountDownTimer{  
	    public MyDownTimer(long millisInFuture, long countDownInterval) {  
	        super(millisInFuture, countDownInterval);  
	    }  
	    
	    @Override  
	    public void onFinish() {  
	    	if(signTime){
		    	int n = count;
		    	count ++;
		    	finish(n, count);
	    	}
	    }

		@Override
		public void onTick(long millisUntilFinished) {
System.out.println(millisUntilFinished);	
		}  
	}  
	
	/**
	 * Slots 0 to 2 get stops count to count + 2, and in auto mode the pager shows slot 0. Stops
	 * past the end are ignored by setListView. The last pass jumps to count and closes the
	 * progress dialog.
	 */
	private void initAutoUIOn(){
		for (int i = 0; i < sum; i++) {
			int param = count + i;

			setListView(i, param);
			
			if(i == 2){
				mViewPager.setCurrentItem(count);
				
				if(prgBar.isShowing())
					prgBar.dismiss();
			}
		}
	}
	
	/**
	 * At stop 0 the slots hold pages 0 to 2 directly. Otherwise pages count - 1 to count + 1 go
	 * into slot page % 3, so for count 4, pages 3, 4 and 5 go into slots 0, 1 and 2.
	 */
	private void initAutoUIOff(){		
		if(count == 0){
			for (int i = 0; i < sum; i++) {
				setListView(i, i);
				if(i == 2){
					mViewPager.setCurrentItem(count);
					
					prgBar.dismiss();
				}
			}	
		}else{
			for(int i = 0; i < 4; i++){
				if(i < 3){
					int param = count - 1 + i;
					
					if(param < idArray.size())
						setListView(param % 3, param);
				}
				
				if(i == 3){
					mViewPager.setCurrentItem(count);
					prgBar.dismiss();
				}
			}
		}
	}
	
	/**
	 * Auto-mode step: slots 0 to 2 get stops count + 1 to count + 3, so the shown slot 0 holds the
	 * stop after count. The parameter count shadows the field, and getAudio loads the field's
	 * stop. Reaching the last stop opens DoorActivity and stores the last index; otherwise the
	 * fade-in replays and the parameter is stored as count.
	 */
	private void finish(int count, int countNext) {
		for (int i = 0; i < sum; i++) {
			int param = count + i+1;
			
			if(param < idArray.size())
				setListView(i, param);
			
			if(i == 2){
				mViewPager.setCurrentItem(countNext);
				// Clearing signPlay makes getAudio build a new player for the stop.
				signPlay = false;
				isPlaying = true;
				if(count < idArray.size())
					getAudio();
				
				if(prgBar.isShowing())
					prgBar.dismiss();
			}
		}
		 
		if(player != null && count < idArray.size())
			posArray.set(count, player.getCurrentPosition());
		
		currId = count;
		countOld = count;
			
		if(currId == idArray.size() - 1){
			signTime = false;
			intent.putExtra("sign", "left");
			intent.setClass(cxt, DoorActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			pre.edit().putInt("count", idArray.size() - 1).commit();
		}else{
			fLayout.setLayoutAnimation(controller);
			pre.edit().putInt("count", count).commit();
		}
	}
	
	/**
	 * The only button is the negative one, labelled with the sure string, and pressing it toggles
	 * auto mode just as a later touch would. Closing the dialog any other way leaves the mode
	 * unchanged.
	 */
	public AlertDialog getDialog(Context cxt,String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt); 
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
		builder.setMessage(msg);
		
		
		builder.setNegativeButton(cxt.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog,int which){   
				getAutoTouch();
				
		}
		});
		return builder.create();
	}  
	
	/**
	 * Toggles auto mode, stores it under auto, saves the current position and stop, and replaces
	 * this screen. Switching on opens NavigationLoadingActivity; switching off reopens
	 * NavigationActivity2 with the same intent, and the new screen starts from the stored count.
	 */
	private void getAutoTouch(){
		signAuto = !signAuto;
		pre.edit().putBoolean("auto", signAuto).commit();
		
		//获取播放的位置
		if(count < idArray.size() && player != null){
			pos = player.getCurrentPosition();
			
			posArray.set(count, pos);
		}
		
		if(!signAuto)
			signPause = false;
		else
			signPause = true;
		
		currId = count;
		if(signAuto){
			close();
			myClick = true;
			
			signLoading = true;
			intent.setClass(cxt, NavigationLoadingActivity.class);
			// signLoading is true while the extra is written and false again right after.
			intent.putExtra("sign", signLoading);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			signLoading = false;
			
			pre.edit().putInt("count", count).commit();
			
			finish();
		}else{
			close();
			
			pre.edit().putBoolean("auto", false).commit();
			pre.edit().putInt("count", count).commit();
			intent.setClass(cxt, NavigationActivity2.class);
			startActivity(intent);
			overridePendingTransition();
			
			//结束activity
			finish();
		}
	}
	
	/**
	 * Detaches the last drawable's callback and cancels the poll timer, so no later poll tick
	 * runs.
	 */
	private void close(){
		if(bg != null)
			bg.setCallback(null);

		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Downloads each queued audio id that is missing from the SD audio folder, using the server
	 * and token read in init; a failed download is only printed. Each success publishes its index.
	 */
	private final class FileAsyncTask extends AsyncTask<Object, Object, Object> {  
	    @SuppressWarnings("deprecation")
		@Override  
	    protected Object doInBackground(Object... params) {  
	        httpClient = new MyHttpClient();  
	        String url;
	        
	        int n = newFileArray.size();
	        for(int i = 0; i < n; i++){
	        	fPath = new File(Conf.SDCARD_AUDIO + newFileArray.get(i));
	        	if(!fPath.exists()){
	        		if(!newFileArray.get(i).equals("")){
	        			url = server + "/tess/api/ips.php?getfile=" + newFileArray.get(i) + "&token="+ token;
	        			System.out.println("file:" + newFileArray.get(i));
						try {
							DownloadDB.downImageFile(url, newFileArray.get(i), Conf.SDCARD_AUDIO, httpClient);
					        publishProgress(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
	        		}
	        	}
	        }
	        return true;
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
	    public void onProgressUpdate(Object... values) {  
	        super.onProgressUpdate(values);  
	  
	        int n = Integer.valueOf(values[0].toString());
	        // Runs on the main thread. When the file just downloaded is the current stop's audio
	        // and now exists, setMusic reloads it.
	        fPath = new File(Conf.SDCARD_AUDIO + fileArray.get(count));
	        if(newFileArray.get(n).equals(fileArray.get(count)) && fPath.exists())
	        	setMusic();
	    }  
	} 	
	
	/**
	 * Reloads the current stop's audio, sets the icon from the result and animates the music bar
	 * in.
	 */
	public void setMusic(){
		getAudio();
		
		if(player != null && player.isPlaying()){
			bg = cxt.getResources().getDrawable(R.drawable.music_pause);
			btnMusic.setBackgroundDrawable(bg);
			isPlaying = true;
		}else{
			if(!musicNull)
				bg = cxt.getResources().getDrawable(R.drawable.music_play);
			else
				bg = cxt.getResources().getDrawable(R.drawable.music_null);
			
			btnMusic.setBackgroundDrawable(bg);	
			isPlaying = false;
		}
		
		Animation animMusic = AnimationUtils.loadAnimation(cxt, R.anim.img_show2);
		ll_music.setAnimation(animMusic);
		
		animMusic.start();
	}
	
	/**
	 * Downloads every image that BitmapCache lacks, walking imageArray in stop order, and
	 * publishes the index of each success.
	 */
	public class PicAsyncTask extends AsyncTask<Object, Object, Object> {
		@Override  
	    protected void onProgressUpdate(Object... values) {  
	        super.onProgressUpdate(values);  
	        
	        int n = Integer.valueOf(values[0].toString());
	        
	        // Starting at stop 0 latches boolDownload, after which images for stops 0 to 2 are set
	        // on rooms 0 to 2 as they arrive. Otherwise only the current stop's image is set, on
	        // its slot count % 3.
	        if(count == 0)
	        	boolDownload = true;
	        
	        if(boolDownload){
	        	if(n == 0 || n == 1 || n == 2){
	        		if(bmCache.checkPicExist(cxt, imageArray.get(n)))
	        			rooms[n].setImage(imageArray.get(n));
	        	}
	        }else{
	        	if(n == count)
	        		rooms[n % 3].setImage(imageArray.get(n));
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
	    
	    @SuppressWarnings("deprecation")
		@Override  
	    protected Object doInBackground(Object... params) {  
	        httpClient = new MyHttpClient();  
	        String url;
	        
	        int n = imageArray.size();
	        for(int i = 0; i < n; i++){
	        	image = imageArray.get(i);
	        	if(!bmCache.checkPicExist(cxt, image)){
		        	url = server + "/tess/api/ips.php?getimagefile=" + image + "&token="+ token;
		        	System.out.println("image:" + image);

					try {
						// Images are saved into the cache folder that BitmapCache reads.
						DownloadDB.downImageFile(url, image, Conf.SDCARD, httpClient);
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
	 * run creates the poll Timer. Its task runs on the Timer's own thread at once and then every 2
	 * seconds, reaches the UI only through mHandler messages, and does nothing while signTime is
	 * false.
	 */
	class DownloadInfoThread implements Runnable {
		/**
		 * Place reported by the previous successful poll.
		 */
		private int id = -1;
		/**
		 * Confirmation counter; it resets as soon as it reaches 1.
		 */
		private int sum = 0;
		@Override
		public void run() {
			timer = new Timer();
			pollTask = new TimerTask() {

	        	@Override
				public void run() {
					if(signTime){
			            Message meg = new Message();       
			            meg.what = 3;//wifi output                       
			            mHandler.sendMessage(meg);

			            if(signAuto){
				            // checkUser returning null sends message 4, and an empty first element
				            // is ignored. Otherwise the element is parsed as the place id and the
				            // error texts are cleared.
				            getMap = gm.checkUser();
				            
				            if(getMap != null){
				            	if(!getMap[0].equals("")){
						            placeid = Integer.valueOf(getMap[0]);
						            info = "";
						            errInfo = "";
						            errInfo2 = "";
						            // getCount runs before id is updated, so a place is acted on
						            // only when two polls in a row report it: reports of 7 then 7
						            // act on the second, while 7 then 8 do nothing yet.
						            getCount();
						            
						            id = placeid;
				            	}
				            	
				            }else{
				            	meg = new Message();       
						        meg.what = 4;//wifi var error                     
						        mHandler.sendMessage(meg);
				            }
			            }
					}
		        }
			};
						
			timer.schedule(pollTask, 0, 2000); // 2秒检测一次内网
		}
		
		/**
		 * Finds the confirmed place in idArray. Only a later index moves count and sends message
		 * 5, while countOld follows any match, forward or back. Places outside the tour are
		 * ignored. count is written here from the Timer's thread.
		 */
		private void getCount(){
			if(id == placeid){
				sum++;
				if(sum == 1){
					sum = 0;
					int n = idArray.size();
					int countId = -1;
					
					for(int i = 0; i < n; i++){
						if(placeid == idArray.get(i)){
							countId = i;
							
							if(countId != countOld){
								if(countId > countOld){
									count = countId;
									Message meg = new Message();
									meg.what = 5;
									mHandler.sendMessage(meg);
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

	
	/**
	 * Only queues message 1 on mHandler; onCreate calls run directly.
	 */
	class InitViewThread implements Runnable {
        @Override
        public void run() {
            Message meg = new Message();
            meg.what = 1;
            mHandler.sendMessage(meg);
        }
    }


	/**
	 * Every page scroll takes mDuration, 500 ms, however far or fast the swipe; initRoom installs
	 * it into the pager by reflection.
	 */
	public class FixedSpeedScroller extends Scroller {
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
	
	/**
	 * The margins are scaled through setSize: left and right by width, top and bottom by height.
	 */
	public void setMargins(LinearLayout.LayoutParams layoutParams, int left, int top, int right, int bottom){
		layoutParams.setMargins(setSize.getW(left), setSize.getH(top), setSize.getW(right), setSize.getH(bottom));
	}
	
	/**
	 * Scanning begins only after the 5-second countdown of timer2, which onPause cancels.
	 */
	private void initBle(){
		timer2.start();
	}
	/**
	 * Because the interval equals the length, only onFinish matters. It starts a scan and posts
	 * this activity's run, which then repeats itself every 2 seconds.
	 */
	private CountDownTimer timer2=new CountDownTimer(5000,5000) {
		
		@Override
		public void onTick(long millisUntilFinished) {		
		}
		
		@Override
		public void onFinish() {
			startScan();
			handler2.post(NavigationActivity2.this);
		}
	};
	/**
	 * Each scan starts with an empty device store and a new adapter on the list, so the minors
	 * read later come only from devices seen since. Scanning starts only when Bluetooth is on and
	 * LE is supported.
	 */
	public void startScan() {
        boolean mIsBluetoothOn = mBluetoothUtils.isBluetoothOn();
        boolean mIsBluetoothLePresent = mBluetoothUtils.isBluetoothLeSupported();

        mDeviceStore.clear();
        mLeDeviceListAdapter = new LeDeviceListAdapter(this, mDeviceStore.getDeviceCursor());
        deviceListView.setAdapter(mLeDeviceListAdapter);

        mBluetoothUtils.askUserToEnableBluetoothIfNeeded();

        if(mIsBluetoothOn && mIsBluetoothLePresent) {
            mScanner.scanLeDevice(-1, true);
            invalidateOptionsMenu();
        }
    }
	
	
    /**
     * Adds every advertisement to mDeviceStore and hands the adapter the new cursor on the UI
     * thread, because the adapter backs a ListView.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
	            	final BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
	                // Update the device info
	                mDeviceStore.addDevice(deviceLe);
	                final EasyObjectCursor<BluetoothLeDevice> deviceCursor = mDeviceStore.getDeviceCursor();
	                // Update the main UI
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        mLeDeviceListAdapter.swapCursor(deviceCursor);
	                    }
	                });      
        }
    };
    
    /**
     * Beacon step: stop the scan, read the minors the adapter gathered, start a fresh scan and
     * post itself again 2 seconds later. removeCallbacks in onPause, onDestroy or getPersonAddress
     * ends the loop.
     */
    @Override
	public void run() {
    	mScanner.scanLeDevice(-1, false);
        stopScan();
		getPersonAddress(mLeDeviceListAdapter.minorperson);
        startScan();
        handler2.postDelayed(this, 2000); 
	}
    
    /**
     * Takes the last minor in the list and looks up its place in the beacon table. For a tour stop
     * other than num, it hands over to NavigationActivity_ble with that stop's index. The istwo
     * flag lets only one hand-over start per resume and stops this loop when it fires.
     */
    private void getPersonAddress(List<String> list) {
			minorperson = new ArrayList<String>();
			// A null list makes addAll throw, which ends the step without doing anything.
			try {
				minorperson.addAll(list);
			} catch (Exception e) {
				return;
			}
		
		if(minorperson.size() > 0)
		{
			if (minorperson.size() > 0) {
				minor = minorperson.get(minorperson.size() - 1);
				Log.i("NavigationActivity:最近的蓝牙设备", minor);
				String sql = "select * from beacon" + " where minor = ?";
				Cursor cursor = MyDatabase.getInstance(getApplicationContext()).rawQuery(sql, new String[] { minor });

				if (minorperson.size() > 0) {
					minorperson.clear();
				}
				if (cursor.getCount() == 0) {

				}
				while (cursor.moveToNext()) {

					placeid2 = cursor.getInt(cursor.getColumnIndexOrThrow("placeid"));
					// MyConst.idArray shares the tour order with the next screen.
					MyConst.idArray = idArray;
					for(int i=0;i<idArray.size();i++){
						if(placeid2 == idArray.get(i))
						{
							intent = new Intent(getApplicationContext(),	NavigationActivity_ble.class);
							intent.putExtra("id", i);
							if(num != i){
								if(sp.getBoolean("istwo", true))
								{
									sp.edit().putBoolean("istwo", false).commit();									
									handler2.removeCallbacks(NavigationActivity2.this);
									System.out.println("对应的位置" + i);
									startActivity(intent);
								}
								overridePendingTransition();
								finish();
							}
						}						
					}
				}
				cursor.close();
			}
		}
	}  
	 
    
	/**
	 * Stops LE scanning through mBTAdapter when it is set; the indeterminate progress is hidden
	 * and the menu refreshed either way.
	 */
	public void stopScan() {
        if (mBTAdapter != null)
        	mBTAdapter.stopLeScan(mLeScanCallback);
        setProgressBarIndeterminateVisibility(false);
        invalidateOptionsMenu();
    }

	/**
	 * Image id being handled by the background loop of PicAsyncTask.
	 */
	private String image;
	
	/**
	 * Compared with the intent's ssid extra to choose how message 4 shows the connection error.
	 */
	private String ssidString;
}
