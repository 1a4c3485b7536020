/*
 * Shows a loading screen with a looping image animation while it asks GetMap.checkUser for a place
 * and map, then opens PositionActivity or NavigationActivity. onCreate loads the tour's place ids,
 * runs the lookup once, builds the layout and starts the first fade. The activity is the listener
 * for its own animations, so each animation end advances a small state machine in onAnimationEnd.
 * That state machine plays three translate moves per round and repeats the lookup after each round
 * until a place is known. The lookup fills getMap, placeid, id, mapPath, title, imageid and
 * imageArray, which onAnimationEnd and PicAsyncTask later read.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.net.belmerix.service.MainService;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetMap;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class NavigationLoadingActivity2_COPY extends UIActivity implements
			Animation.AnimationListener{
	private int count = 0;
	private boolean sign = false;
	private TextView info;
	private TextView btn_cancel;
	private WifiConfiguration wc ;
	private String ssidString;
	private String oldPath;
	private String pos;
	
	private ImageView frameShadow;
	
	private String mapPath;
	private String imageid;
	private String title;
	/**
	 * Receives each animation end and drives the move-and-lookup cycle from it.
	 */
	private String[] strs = new String[3];
	private String[] indexs = {"map_imageid", "ch1", "ch2"};
	
	
	private int n = 0;
	private int autoSH;
	private int placeid = 0;

	private int id = -1;
	private String ssid = "";
	private ArrayList<Integer> idArray = new ArrayList<Integer>();
	private ArrayList<String> imageArray = new ArrayList<String>();
	private WifiManager wifi;
	private WifiInfo wifiInfo;
	
	private LinearLayout ll, LL, llTitle;
	private ImageView iv, ivFind, frameDown, ivIcon;
	private LinearLayout.LayoutParams linearLayoutParams;
	private AlphaAnimation animAlpha;
	private ScaleAnimation animScale;
	private AnimationSet animSet;
	private TranslateAnimation animTranslate;
	private Button btnRefresh, btnReturn;
	private VideoView vv;
	
	private TextView tvTitle;
	private GetMap gm;
	private String[] getMap;
	private float w, height, getW, getH;
	private int sumAmin;
	private int countAmin;
	private float xFrom, xTo, yFrom, yTo;
	private CustomProgressDialog prgBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_loading);
		// Permitting everything on the main thread means network I/O from the lookup, run below on
		// this thread, does not raise the strict-mode network error.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
        StrictMode.setThreadPolicy(policy);
        
    	setWifi();
        // Must run before the lookup, which uses gm and matches against idArray.
        initData();
        tread = new DownloadInfoThread();
        // run() is called directly, so the lookup finishes synchronously on the UI thread before
        // any layout work.
        tread.run();
		// init and createWidget must come before initUI, which sizes frameShadow and uses LL, iv
		// and ivFind.
		init();
		createWidget();
		initUI();
		
		// Fades iv from 1 to 0.7 over 700 ms with repeat count 1, so it plays twice. Its end
		// starts the first translate move.
		setAlpha( 1f, 0.7f, 700, 1, 0);
	}
	
	private void init(){
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setPadding(0, setSize.getH(140), 0, 0);
		llTitle = (LinearLayout)findViewById(R.id.llTitle);
		llTitle.setLayoutParams( setParams.setLLLPs(LayoutParams.MATCH_PARENT, 100));
		llTitle.setGravity(Gravity.CENTER_VERTICAL);
		
		tvTitle = setTxt(R.id.tvTitle, R.color.white, 
				R.string.navigation_loading, -1, 38, -1, -2, Conf.LINEAR_LAYOUT, true);
		setPadding(tvTitle, 20, 0, 0, 0);
		
		setImg(R.id.frameUp, R.drawable.frame_up, -1, 50, Conf.LINEAR_LAYOUT, 0, 115, 0, 0);
		frameShadow = (ImageView)findViewById(R.id.frameShadow);
		frameShadow.setScaleType(ScaleType.FIT_XY);
		frameShadow.setImageBitmap(bmCache.getBitmap(R.drawable.shadow_down, cxt));
		
		
		oldPath = "";
	}
	
	private void initData(){
		intent = getIntent();
		pos = intent.getStringExtra("pos");
		gm = new GetMap(cxt, pre.getString("server",""), pre.getString("token",""));
		countAmin = 0;
		sumAmin = 1;
		
		// Stops with a NULL sequence sort last, then by sequence, with ties broken by tourstopid.
		// The inner joins drop stops whose place lacks a title translation or placetype. Only
		// placeid is read here.
		Cursor c = db.rawQuery("select provider, collect, place.placeid, placetype, "+
				"IFNULL( imageid1,'') as path, IFNULL( t1.chinese,'') as ch1, "+
				"IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, "+
				"IFNULL( t2.english,'') as eng2 from tourstop "+
				"join place on place.placeid = tourstop.placeid "+
				"join translation as t1 on t1.original = place.title "+
				"left join translation as t2 on t2.original = place.description "+
				"join placetype on placetype.placetypeid = place.placetypeid "+
				"ORDER BY tourstop.sequence IS NULL,tourstop.sequence,tourstopid", null);
		int count = c.getCount();
		// the first and the last tour stop are left out
		for(int i = 0; i < count; i++){
			if(i == 0 || i == count - 1){
				continue;
			}
			c.moveToPosition(i);
			// An idArray index is the cursor position minus one. With 5 rows, positions 1–3 land
			// at indices 0–2, and with 1 or 2 rows the list stays empty.
			idArray.add(c.getInt(c.getColumnIndex("placeid")));
		}
		c.close();
	}
	
	private void createWidget(){
		LL = (LinearLayout)findViewById(R.id.llAnim);
		iv = (ImageView) findViewById(R.id.ivAnim);
		ivFind = (ImageView)findViewById(R.id.ivFindAnim);
	}
	
	private void initUI(){
		bmCache.getBitmap(R.drawable.anim_b, cxt);
		getW = bmCache.getWidth();
		getH = bmCache.getHeight();
		// Scales the bitmap height to screen width, keeping its aspect ratio. A 720×480 bitmap on
		// sw = 1080 gives 480/720·1080 = 720. The sizes are read right after anim_b is requested.
		autoSH = (int)(getH/getW*sw);
		linearLayoutParams = new LinearLayout.LayoutParams(sw, autoSH);
		linearLayoutParams.topMargin = setSize.getH(135);
		LL.setLayoutParams(linearLayoutParams);
		LL.setBackgroundResource(R.drawable.anim_bg);
		
		iv.setImageBitmap(bmCache.getBitmap(R.drawable.anim_b, cxt));
		iv.setLayoutParams(setParams.setLLLP(sw, autoSH));
		ivFind.setImageBitmap(bmCache.getBitmap(R.drawable.anim_find, cxt));
		linearLayoutParams = setParams.setLLLPs(350, 346); 
		// Puts ivFind 200 scaled units above the bottom of the animation area.
		linearLayoutParams.topMargin = autoSH-setSize.getH(200);
		linearLayoutParams.leftMargin = setSize.getW(150);
		ivFind.setLayoutParams(linearLayoutParams);
		ivFind.setVisibility(View.GONE);
		
		frameDown = (ImageView)findViewById(R.id.frameDown);
		linearLayoutParams = new LinearLayout.LayoutParams(
				sw, setSize.getH( 20));
		// Places frameDown directly under the animation area, which starts at a top margin of 135
		// and is autoSH tall.
		linearLayoutParams.topMargin = setSize.getH(135) + autoSH;
		frameDown.setLayoutParams(linearLayoutParams);
		frameDown.setScaleType(ScaleType.FIT_XY);
		frameDown.setImageBitmap(bmCache.getBitmap(R.drawable.frame_down, cxt));
		
		btn_cancel = (TextView)findViewById(R.id.btn_cancel);
		btn_cancel.setBackgroundResource(R.drawable.btn_selector);
		btn_cancel.setText(R.string.cancel_auto);
		linearLayoutParams = setParams.setLLLPs(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.topMargin = setSize.getH(225) + autoSH;
		btn_cancel.setLayoutParams(linearLayoutParams);
		btn_cancel.setTextSize(DisplayUtil.px2sp(cxt, 25));
		btn_cancel.setTextColor(getResources().getColor(R.color.white));
		btn_cancel.setPadding(setSize.getW(15), setSize.getW(20), 
				setSize.getW(15), setSize.getW(20));
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turns off the automatic mode. The intent from getIntent is reused, so its extras
				// such as pos go along to NavigationActivity.
				pre.edit().putBoolean("auto", false).commit();
				intent.setClass(cxt, NavigationActivity.class);
				startActivity(intent);
				overridePendingTransition();
				finish();
			}
		});
		
		linearLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, setSize.getH( 30));
		// Subtracting the shadow's own height makes its bottom edge line up with the bottom of the
		// animation area.
		linearLayoutParams.topMargin = autoSH + setSize.getH(135)-
				linearLayoutParams.height;
		frameShadow.setLayoutParams(linearLayoutParams);
	}
	
	/**
	 * Builds an alpha animation whose end feeds onAnimationEnd. mode picks the target: 0 is iv
	 * only, 1 shares one animation between ivFind and iv, and 2 swaps iv to anim_a first. Modes 1
	 * and 2 keep the final alpha.
	 */
	private void setAlpha( float from, float to,  int duration, int count, int mode){
		animAlpha =new AlphaAnimation(from, to);
		animAlpha.setDuration(duration); 
		animAlpha.setRepeatCount(count);
		animAlpha.setAnimationListener(this);
		switch(mode){
			case 0: 
				iv.setAnimation(animAlpha);
				break;	
			case 1:
				animAlpha.setFillAfter(true);
				ivFind.setAnimation(animAlpha);
				iv.setAnimation(animAlpha);
				break;
			case 2:
				animAlpha.setFillAfter(true);
				iv.setAlpha(255);
				iv.setImageBitmap(bmCache.getBitmap(R.drawable.anim_a, cxt));
				iv.setAnimation(animAlpha);
				break;
			case 3:
				animAlpha.setRepeatCount(Animation.INFINITE);  
				animAlpha.setRepeatMode(Animation.REVERSE); 
				animSet = new AnimationSet(true);
				animSet.addAnimation(animScale);
				animSet.addAnimation(animAlpha); 
				ivFind.setAnimation(animSet);	
				break;
		}
	}
	
	
	/**
	 * Three one-second legs move iv from (0,0) to (−60w, 40h), to (60w, 30h), then back to (0,0),
	 * so each round closes where it began. A countAmin outside 1–3 reuses the previous
	 * coordinates.
	 */
	private void setTranslate(){
		switch(countAmin){
			case 1: 
				xFrom = 0;
				xTo =  -setSize.getW(60);
				yFrom = 0; 
				yTo = setSize.getH(40); 
				break;
			case 2:
				xFrom = -setSize.getW(60);
				xTo = setSize.getW(60);
				yFrom = setSize.getH(40);
				yTo =  setSize.getH(30);
				break;
			case 3:
				xFrom =  setSize.getW(60);
				xTo =  0;
				yFrom = setSize.getH(30);
				yTo = 0;
				break;		
		}
		
        ivFind.setVisibility(View.VISIBLE);
		animTranslate = new TranslateAnimation(xFrom,xTo, yFrom, yTo);  
		animTranslate.setDuration(1000); 
		animTranslate.setAnimationListener(this);
		iv.setAnimation(animTranslate);
		iv.setAlpha(190);
	}
	@Override
	public void onAnimationEnd(Animation arg0) {
		// sumAmin 1 means still searching, and 2 means ready to leave.
		switch(sumAmin){
			case 1:
				// The increment comes first, so the legs run as 1, 2, 3.
				countAmin++;
				setTranslate();
				// after three moves, go on once a position is known, else look it up again
				if(countAmin == 3){
					countAmin = 0;
					// Without pos, the place must match a tour stop (id set). With pos, any
					// positive placeid is enough. The third leg has already started, so its end is
					// what reaches case 2.
					if(id != -1 || (pos != null && placeid > 0)){
						sumAmin = 2;
						}
					else{
							// Repeats the lookup synchronously, and the next end starts again at
							// leg 1.
							tread.run();
						}
					}
				break;
			case 2:
				// With a pos extra, the images are fetched and PositionActivity opens. Without
				// one, NavigationActivity opens, at the stop found when there is one (the tour reads
				// its room from "count").
				if(pos != null){
					PicAsyncTask picAsyncTask = new PicAsyncTask();
					picAsyncTask.execute();
				}else{
					intent.setClass(cxt, NavigationActivity.class);
					if(id != -1){
						pre.edit().putInt("count", id).commit();
					}
					intent.putExtra("ssid", ssid);
					startActivity(intent);
					overridePendingTransition();
					finish();
				}
				break;
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}
	
	@Override
	public void onAnimationStart(Animation arg0) {
	}
		
	/**
	 * Switches WiFi on and starts a scan when it is off, then records the connected SSID. Any
	 * exception is swallowed, leaving ssid as "".
	 */
	private void setWifi(){
		try {
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			ssidString = getResources().getString(R.string.wifi);
			if (!wifi.isWifiEnabled()) { 
				wifi.setWifiEnabled(true);
				wifi.startScan();
			}
			wifiInfo = wifi.getConnectionInfo();
			System.out.println("ssid:" + wifiInfo.getSSID() + "   WiFiLevel:" + wifiInfo.getLinkSpeed() + wifi.isWifiEnabled());
			ssid = wifiInfo.getSSID();
			// Keeps the ssid extra passed to NavigationActivity non-null.
			if(ssid == null){
				ssid = "";
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * cxt must be an Activity, because both buttons cast it. info is a string resource id.
	 * Confirming relaunches this activity with a fresh intent, which carries no pos extra, and
	 * finishes the current one. Cancelling only finishes.
	 */
	public Dialog dialogExit(Context cxt, int info) {


			AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
			
				builder.setMessage(cxt.getResources().getString(info));
				builder.setPositiveButton(cxt.getResources().getString(
						R.string.sure),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
									intent = new Intent();
									intent.setClass(cxt,
											NavigationLoadingActivity2_COPY.class);
									cxt.startActivity(intent);
									((Activity) cxt).finish();
									((Activity) cxt).overridePendingTransition(
											android.R.anim.fade_in,
											android.R.anim.fade_out);
							}
						});
				builder.setNegativeButton(cxt.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								((Activity) cxt).finish();
								((Activity) cxt).overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
						});
			
	
			return builder.create();
	}
	
	DownloadInfoThread tread;
	/**
	 * Although it is a Runnable, it is only invoked through run() on the calling thread.
	 */
	class DownloadInfoThread implements Runnable
	{
		@Override
		public void run() {
				getMap = gm.checkUser();
				// A null result or an empty first element changes nothing, so id stays as before
				// (initially −1) and placeid stays 0.
				if(getMap != null && !getMap[0].equals(""))
				{
					// getMap[0] must be numeric text.
					placeid = Integer.valueOf(getMap[0]);
					int count = idArray.size();
					// The loop does not break, so the last matching index wins. With no match, id
					// keeps its earlier value.
					for(int i = 0; i < count; i++)
					{
						if(placeid == idArray.get(i))
						{
							id = i;
						}
					}
					// With no map row, mapPath keeps its earlier value, which starts out null.
					Cursor c = db.rawQuery("select "+indexs[0]+" from map where mapid = ?", new String[]{getMap[1]});
					if(c.getCount() > 0){
						c.moveToFirst();
						mapPath = c.getString(c.getColumnIndex(indexs[0]));
					}
					c.close();
					c = db.rawQuery("select chinese, english, imageid2 from place "+
							"join translation on original = title where placeid = ?", new String[]{getMap[0]});
					title = "";
					imageid = "";
					if(c.getCount() > 0){
						c.moveToFirst();
						// A language of "chn" takes the Chinese name, and any other value takes
						// the english column.
						if(language.equals("chn")){
							title = GetSqlStr.getSqlName(c);
						}else{
							title = GetSqlStr.getSqlNameEn(c, "english");
						}
						imageid = c.getString(c.getColumnIndex("imageid2"));
					}
					c.close();
					// The map image comes first, followed by the place images on that map. Blank
					// values and NULL or the literal text "null" are skipped after trimming.
					imageArray.add(mapPath);
					c = db.rawQuery("select imageid2 from place where mapid = ?", new String[]{getMap[1]});
					int placeCount = c.getCount();
					if(placeCount > 0){
						for(int i = 0; i < placeCount; i++){
							c.moveToPosition(i);
							String image = String.valueOf(c.getString(c.getColumnIndex("imageid2"))).trim();
							if(!image.equals("") && !image.equals("null")){
								imageArray.add(image);
							}
						}
					}
					c.close();
				}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void stopMyService() {
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
	}
	
	/**
	 * Shows a progress dialog, downloads the images not yet cached in the background, then checks
	 * the cache again on the UI thread to decide where to go.
	 */
	private final class PicAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Every entry is checked again, so a download that failed or was skipped sends the
			// user to the dialog.
			boolean allPicsExist = true;
			for(int i = 0; i < imageArray.size(); i++){
				if(!bmCache.checkPicExist(cxt, imageArray.get(i))){
					allPicsExist = false;
				}
			}
				// Called directly only to dismiss the progress dialog.
				onCancelled();
				if(allPicsExist){
					intent = new Intent();
					intent.putExtra("title", title);
					// getMap must hold at least six entries: [1] the map id, [2] and [3] the
					// coordinates, [4] the information and [5] r.
					intent.putExtra("mapid", getMap[1]);
					intent.putExtra("mapPath", mapPath);
					intent.putExtra("imageid", imageid);
					intent.putExtra("mapX", getMap[2]);
					intent.putExtra("mapY", getMap[3]);
					intent.putExtra("information", getMap[4]);
					intent.putExtra("r", getMap[5]);
					intent.setClass(cxt, PositionActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else{
					// Lets the user retry through a fresh start of this activity, or close it.
					dialogExit(cxt,R.string.dialog_downlaod_fail).show();
				}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The dialog is created once and reused if the task runs again.
			if (prgBar == null) {
					prgBar = CustomProgressDialog
							.createDialog(cxt);
					prgBar.show();
				} else {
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
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// One client is shared across all downloads in this run.
			MyHttpClient httpClient = new MyHttpClient();
			for(int i = 0; i < imageArray.size(); i++){
				
				if(!bmCache.checkPicExist(cxt, imageArray.get(i))){
					// The image id and token are appended to the server address from preferences.
					String url = pre.getString("server","")+"/tess/api/ips.php?getimagefile="+imageArray.get(i)
							+"&token="+pre.getString("token", "");
					System.out.println("pic:"+url);
					try {
						// Saves the file into the app's cache directory under its image id.
						DownloadDB.downImageFile(url, imageArray.get(i), "/data/data/ixmeria.museum.belmerix.net.cn/cache/",httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
						// The first failure stops the remaining downloads. onPostExecute ignores
						// this result and inspects the files instead.
						return false;
					}
				}
			}
			return true;
		}
		
	}
}
