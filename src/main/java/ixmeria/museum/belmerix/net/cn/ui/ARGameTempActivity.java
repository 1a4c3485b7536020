/*
 * Runs a daily AR treasure hunt over up to six treasure rows from the ar table. onCreate first
 * resets the treasure rows when the stored day changes. It then reloads or randomly draws the set
 * in getTreasures and lays out one thumbnail slot per row. onStart writes the same set, in
 * sequence order, as the AR target list. The search button opens EasyARActivity, whose returned
 * index marks a row found in onActivityResult, grays its slot and shows MyDialog with the
 * remaining count; at zero the table is reset and the completion uploaded.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import cn.net.belmerix.ar.CreateARFile;
import cn.net.belmerix.ar.EasyARActivity;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.TVOffAnimation;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.ArrayList;
import java.util.Calendar;

public class ARGameTempActivity extends UIActivity{

	/**
	 * Set members not yet found: list size minus the number of rows with success=1 in the whole ar
	 * table, recomputed in countRemain, initUI and onActivityResult.
	 */
	private int remain;
	private ImageView btnSearch;
	private LinearLayout.LayoutParams LLLP;
	private LinearLayout LL;

	Matrix matrix=new Matrix();
	int width;
	int height;
	float  scaleWidth;
	float  scaleHeight;
	int newWidth;
	int newHeight;

	private MyDialog md;
	/**
	 * String resource shown as the dialog's first line; 0 means onActivityResult has not chosen
	 * one yet.
	 */
	private int txtInfo;
	private CustomProgressDialog prgBar;
	private String imgBig;
	private ImageView iv;

	/**
	 * True while the enlarged image is open, so back closes it instead of finishing the activity.
	 */
	private boolean sign;
	private MyHttpClient httpConnect;
	private String name;
	private String str_tagimg;
	private String str_showimg;
	private String token;
	private String urlServer;
	private Animation myAnimation;
	private LinearLayout LLImage;
	

	private float w;
	private float h;
	private ColorMatrixColorFilter cf;
	private ColorMatrix cm;
	private TextView txt_bigTitle;
	
	/**
	 * Slot-indexed arrays 0 to 5; initUI fills lls, ivs, ivs2 and tvs only for the first min(set
	 * size, 6) slots, and fls only for the hidden ones.
	 */
	private LinearLayout[] lls=new LinearLayout[6];
	private FrameLayout[] fls=new FrameLayout[6];
	private ImageView[] ivs=new ImageView[6];
	private ImageView[] ivs2=new ImageView[6];
	private TextView[] tvs=new TextView[6];
	private int[] llIds={R.id.ll1,R.id.ll2,R.id.ll3,R.id.ll4,R.id.ll5,R.id.ll6};
	private int[] flIds={R.id.fl1,R.id.fl2,R.id.fl3,R.id.fl4,R.id.fl5,R.id.fl6};
	private int[] imageIds={R.id.IB1,R.id.IB2,R.id.IB3,R.id.IB4,R.id.IB5,R.id.IB6};
	private int[] imageIds2={R.id.IV1,R.id.IV2,R.id.IV3,R.id.IV4,R.id.IV5,R.id.IV6};
	private int[] textIds={R.id.TV1,R.id.TV2,R.id.TV3,R.id.TV4,R.id.TV5,R.id.TV6};
	/**
	 * Filled together in one getTreasures loop, so index i in each list refers to the same row:
	 * image file with ".png", display name, success as text, large image file.
	 */
	private ArrayList<String> arImageNames=new ArrayList<String>();
	private ArrayList<String> arNames=new ArrayList<String>();
	private ArrayList<String> arSuccessNames=new ArrayList<String>();
	private ArrayList<String> arrImgBig=new ArrayList<String>();
	/*check whether have gift or not.*/
	boolean gotGift;
	/**
	 * This activity's own preferences from getPreferences, a separate store from pre.
	 */
	SharedPreferences sp;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// An open enlarged image is closed the same way as tapping it in setShow, re-enabling
			// the search button and thumbnails.
			if(sign){
				sign=false;
				LLImage.startAnimation(new TVOffAnimation());
				iv.setClickable(false);
				btnSearch.setClickable(true);
				setClick(true);
			}else{
				finish();
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ar_game_temp);
		sp = getPreferences(MODE_PRIVATE);
		gotGift = sp.getBoolean("gotTreasureGift", false);
		// Must run before initParams so that on a new day getTreasures sees use=0 and draws a
		// fresh random set.
		checkTreasureDate();
		initParams();
		initUI();
	}
	
	private void checkTreasureDate() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, hence +1; the key is year, month and day joined by commas
		// without padding.
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		String date = year + "," + month + "," + day;
		String oldDate = pre.getString("treasureDate", "");
		if (!oldDate.equals(date)) {
			restoreTreasure();
			pre.edit().putString("treasureDate", date).commit();
		}
	}
	
	private void restoreTreasure() {
		// Clearing use makes max(use) in getTreasures drop to 0, so the next load picks a new
		// random set.
		String sql = "update ar set success=0, use=0, sequence=0 where treasure=1";
		db.execSQL(sql);
	}
	
	/**
	 * Order matters: remain is recounted, then the AR target file is rebuilt from the rows that
	 * are still in use. The daily reset runs in onCreate, before the set is drawn.
	 */
	protected void onStart() {
		super.onStart();
		countRemain();
		createARJsonFile();
	}
	
	private void createARJsonFile(){
		arImageNames1 = new ArrayList<String>();
		// Ordering by sequence reproduces the slot order assigned in getTreasures, so position k
		// here and in the AR file is slot k; onActivityResult indexes ivs with the returned index
		// on that basis.
		Cursor c = db.rawQuery("select tagimageid1 from ar where treasure = 1 and use=1 order by ar.sequence limit 6",null);
		while (c.moveToNext()) {
			arImageNames1.add(c.getString(c.getColumnIndex("tagimageid1")));
		}
		c.close();
		for(String str : arImageNames1){
			System.out.println(">>>"+str);
		}
		CreateARFile.createARJsonFile(arImageNames1);
	}
	
	private void countRemain(){
		c=db.rawQuery("select * from ar where success = 1",null);
		// Uses arImageNames filled by getTreasures during onCreate, which runs before onStart.
		remain = arImageNames.size() - c.getCount();
		c.close();
	}
	
	private void initParams(){
		token=pre.getString("token", "");
		urlServer=pre.getString("server", "");
		
		getTreasures();
	}
	
	private void getTreasures(){
	    // max(use) is 1 once a set has been chosen and stored, which selects between reloading it
	    // and drawing a new one.
	    String sql="SELECT max(use) FROM ar where treasure=1";
        Cursor c=db.rawQuery(sql, null);
        c.moveToFirst();
        int used = c.getInt(c.getColumnIndexOrThrow("max(use)"));
        if(used == 1){
            // Saved set: only rows with use=1, in their stored sequence. t1 translates the ar
            // title; t2, left-joined, translates the target place title and may be missing.
            sql = "select hostplaceid, targetplaceid, upload_success, arid, success, showimageid, tagimageid1, t1.chinese as ch1, t1.english as en1, t2.chinese as ch2, t2.english as en2 from ar join translation as t1 on t1.original = ar.title join place on placeid = targetplaceid left join translation as t2 on t2.original = place.title where treasure = 1 and use=1 order by ar.sequence limit 6";
        }else{
            // No set yet: six random treasure rows, which the loop below then marks as used.
            sql = "select hostplaceid, targetplaceid, upload_success, arid, success, showimageid, tagimageid1, t1.chinese as ch1, t1.english as en1, t2.chinese as ch2, t2.english as en2 from ar join translation as t1 on t1.original = ar.title join place on placeid = targetplaceid left join translation as t2 on t2.original = place.title where treasure = 1 order by random() limit 6";
        }
        c = db.rawQuery(sql, null);
        if(c.getCount()>0){
          int i = 0;
            while(c.moveToNext()){
              // Starts at 1 so the first drawn row is stored with sequence 1 and sorts first on
              // reload.
              i++;
                int arid = c.getInt(c.getColumnIndexOrThrow("arid"));
                arSuccessNames.add(c.getString(c.getColumnIndex("success")));
                // The place title translation is preferred, and the ar title is used when it is
                // empty; "chn" reads the chinese columns, any other language the english ones.
                if(language.equals("chn")){
                    name=GetSqlStr.getSqlName(c, "ch2", "en2").trim();
                    if(name.equals("")){
                        name=GetSqlStr.getSqlName(c, "ch1", "en1");
                    }
                }else{
                    name=GetSqlStr.getSqlNameEn(c, "en2");
                    if(name.equals("")){
                        name=GetSqlStr.getSqlNameEn(c, "en1");
                    }
                }
                arNames.add(name);
                str_tagimg = c.getString(c.getColumnIndex("tagimageid1"));
                imgBig = str_tagimg + ".png";
                arImageNames.add(c.getString(c.getColumnIndex("tagimageid1")) + ".png");
                arrImgBig.add(imgBig);
                if(used == 0){
                  // Persisting use and sequence makes later loads the same day take the used==1
                  // branch and rebuild the identical set in the identical order.
                  sql = "update ar set use=1 , sequence="+i+" where arid="+arid;
                  Log.i(TAG, sql);
                  db.execSQL(sql);
                }
            }
        }
        c.close();
	}
	
	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, R.string.ar_game_title, R.drawable.title_bg,35,-1,70, Conf.LINEAR_LAYOUT,true);
		LL=(LinearLayout) findViewById(R.id.LL);
		LL.setPadding(0, setSize.getH(40), 0, 0);
		cm=new ColorMatrix();
		// Saturation 0 gives a grayscale filter, applied to thumbnails of found rows.
		cm.setSaturation(0);
		cf=new ColorMatrixColorFilter(cm);
		LLImage=(LinearLayout) findViewById(R.id.LLImage);
		
		iv=(ImageView) findViewById(R.id.iv);
		txt_bigTitle=(TextView) findViewById(R.id.txt_bigTitle);
		setPadding(txt_bigTitle, 0, 60, 0, 0);
		txt_bigTitle.setTextColor(getResources().getColor(R.color.white));
		txt_bigTitle.setTextSize(DisplayUtil.px2sp(cxt, 35));
		myAnimation=AnimationUtils.loadAnimation(cxt, R.anim.enter);
		getH=setSize.getH(140);
		getW=setSize.getW(getH,140,140);
		LLLP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LLLP.setMargins(setSize.getW(5), 0, setSize.getH(5), 0);
		int count;
		// Capped at six because only six slot views exist in the layout.
		if(arImageNames.size()>6){
			count=6;
		}else{
			count=arImageNames.size();
		}
		
		for(int i=0;i<count;i++){
			lls[i]=(LinearLayout) findViewById(llIds[i]);
			lls[i].setBackgroundResource(R.drawable.image_frame);
			lls[i].setLayoutParams(LLLP);
			
			ivs[i] = (ImageView) findViewById(imageIds[i]);
			ivs[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs[i].setImageBitmap(bmCache.getARBitmap(arImageNames.get(i),cxt));
			ivs[i].setLayoutParams(new FrameLayout.LayoutParams(getW, getH));
			
			ivs2[i] = (ImageView) findViewById(imageIds2[i]);
			ivs2[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs2[i].setLayoutParams(new FrameLayout.LayoutParams(getW, getH));
			
			// Any success other than "0" counts as found; tag 1 is read later by setShow to pick
			// the found frame.
			if(!arSuccessNames.get(i).equals("0")){
				ivs[i].setColorFilter(cf);
				ivs[i].setTag(1);
				ivs2[i].setImageBitmap(bmCache.getBitmap(R.drawable.ar_hook, cxt));
				lls[i].setBackgroundResource(R.drawable.image_frame_2);
			}
			ivs[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					iv.setClickable(true);
					btnSearch.setClickable(false);
					sign=true;
					
					// Finds the tapped slot by view identity; j then indexes arrImgBig for the
					// same row.
					for(int j=0;j<ivs.length;j++){
						if(v==ivs[j]){
							if(bmCache.checkARPicExist(cxt,arrImgBig.get(j))){
								setShow(j);
							}else{
								// Large image missing locally: the task downloads it, then calls
								// setShow for slot j if the file now exists.
								AsyncTaskPic asyncTaskPic = new AsyncTaskPic();
								asyncTaskPic.execute(arrImgBig.get(j),j);
							}
						}
					}
				}
			});
			tvs[i]=(TextView) findViewById(textIds[i]);
			tvs[i].setGravity(Gravity.CENTER);
			tvs[i].setLayoutParams(setParams.setLLLP(getW, ViewGroup.LayoutParams.WRAP_CONTENT));
			setPadding(tvs[i], 0, 0, 0, 20);
			tvs[i].setEllipsize(TextUtils.TruncateAt.END);
			tvs[i].setSingleLine(true);
			tvs[i].setTextSize(DisplayUtil.px2sp(cxt, 27));
			tvs[i].setText(arNames.get(i));
			tvs[i].setTextColor(getResources().getColor(R.color.white));
		}
		
		// Example: 4 treasures gives hidden = 2, so count runs 4 and 5 and fls[4], fls[5] are
		// shrunk to 0×0 and made invisible.
		count=arImageNames.size();
		if(count<6){
			// hide every frame slot that has no treasure
			for(int i=0,hidden=6-count;i<hidden;i++,count++){
				fls[count]=(FrameLayout) findViewById(flIds[count]);
				fls[count].setLayoutParams(setParams.setLLLP(0, 0));
				fls[count].setVisibility(View.INVISIBLE);
			}
		}
		
		setTxt(R.id.TVinfo, R.color.white, R.string.game_info_1_temp, -1, 28, -1,ViewGroup.LayoutParams.WRAP_CONTENT, Conf.LINEAR_LAYOUT,true);
		btnSearch=setImg(R.id.img_search,R.drawable.ar_btn_search,190,104,Conf.LINEAR_LAYOUT,0,70,0,60);
		btnSearch.setOnTouchListener(onTouch);
		
		c=db.rawQuery("select * from ar where success = 1",null);
		remain=arImageNames.size()-c.getCount();
		c.close();
		// When every member is already found the whole ar table is reset and the activity closes
		// before being used.
		if(remain<=0){
		    System.out.println("扫描完成1");
		    String sql="update ar set use = 0,success = 0,sequence = '' ";
	        db.execSQL(sql);
		    finish();
		}
	}
	
	private View.OnTouchListener onTouch=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
				// Press tints the search button green; release or cancel removes the tint and, for
				// that button, stores ar=game in pre and starts the scanner for a result.
				// Returning true consumes every event, so no click listener on the view fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					img = null;
					if(v==btnSearch){
						img=btnSearch;
					}
					if (img != null){
						img.setColorFilter(getResources().getColor(
								R.color.green_33));
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					intentClass = null;
					intent = new Intent();
					if (img != null){
						img.setColorFilter(null);
					}
					if(v==btnSearch){
						pre.edit().putString("ar", "game").commit();
						intent.setClass(ARGameTempActivity.this, EasyARActivity.class);
						startActivityForResult(intent, 0);
						overridePendingTransition();
					}
					if (intentClass != null) {
						intent.setClass(cxt, intentClass);
						startActivity(intent);
						overridePendingTransition();
					}
				}
				return true;
		}
	};
	
	private ArrayList<String> arImageNames1=new ArrayList<String>();
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			// Defaults to -1; Java's % keeps the sign, so -1 % 6 stays -1 and the index>=0 check
			// skips the block, while 7 with six targets maps to slot 1.
			int index = data.getIntExtra("index", -1);
			Log.e("debug","index:"+index);
			index = index % arImageNames1.size();
			txtInfo = 0;
			if(index >=0){
				String name = arImageNames1.get(index);
	            Log.e("debug","name:"+name);
				Cursor c=db.rawQuery("select * from ar where tagimageid1 = ?", new String[]{name});
				if(c.getCount() > 0){
					c.moveToFirst();
					// Only a first find writes success=1; a repeat scan leaves the row and selects
					// info_6.
					if(!c.getString(c.getColumnIndex("success")).equals("1")){
						ContentValues cv=new ContentValues();
						cv.put("success", "1");
						db.update("ar", cv, "arid=?", new String[]{c.getString(c.getColumnIndex("arid"))});
					}else{
						txtInfo = R.string.ar_dialog_info_6;
					}
				}
				c.close();
				c=db.rawQuery("select * from ar where success = 1",null);
				remain=arImageNames1.size()-c.getCount();
				c.close();
				System.out.println("剩下几个："+remain);
				// A remain of 5 with a six-item set is the first find, and info_1 then overrides
				// even info_6; info_2 is used only if nothing was chosen above.
				if(remain==5){
					txtInfo=R.string.ar_dialog_info_1;
				}else if(txtInfo == 0){
					txtInfo=R.string.ar_dialog_info_2;
				}
				
				// With nothing left, every ar row is reset so the next visit draws a fresh set,
				// and the completion is sent to the server.
				if(remain<=0){
					System.out.println("扫描完成");
					String sql="update ar set use = 0,success = 0,sequence = '' ";
					db.execSQL(sql);
					new BelmerixAsyncTask().execute();
				}
				// md is assigned before setDisplay because the dialog's button dismisses through
				// md; the dialog reads txtInfo and remain set above.
				md = new MyDialog(cxt,index);
				md.setDisplay();
				
				// Marks the found slot like initUI does for rows already found, relying on
				// arImageNames1 order matching slot order.
				ivs[index].setColorFilter(cf);
				ivs2[index].setImageBitmap(bmCache.getBitmap(R.drawable.ar_hook, cxt));
				lls[index].setBackgroundResource(R.drawable.image_frame_2);
				ivs[index].setTag(1);
			}
		}
	};
	
	
	private void setShow(int j){
		setClick(false);
		iv.setImageBitmap(bmCache.getARBitmap(arrImgBig.get(j), cxt));
		w=bmCache.getWidth();
		h=bmCache.getHeight();
		// Keeps the bitmap's aspect ratio: with width W = getW(400) and an 800×600 bitmap, height
		// = W*600/800 = 0.75W. w and h come from bmCache after getARBitmap, so that call must come
		// first.
		LLLP=setParams.setLLLP(setSize.getW(400), (int)(setSize.getW(400)*h/w));
		LLLP.bottomMargin=setSize.getH(40);
		iv.setLayoutParams(LLLP);
		LLImage.startAnimation(myAnimation);
		LLImage.setVisibility(View.VISIBLE);
		// A non-null tag marks a found slot, which gets the found-style frame.
		if(ivs[j].getTag()!=null){
			iv.setBackgroundResource(R.drawable.image_frame_2);
		}else{
			iv.setBackgroundResource(R.drawable.image_frame);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sign=false;
				LLImage.startAnimation(new TVOffAnimation());
				iv.setClickable(false);
				btnSearch.setClickable(true);
				setClick(true);
			}
		});
	}
	
	private void setClick(boolean click){
		count=ivs.length;
		for(int j=0;j<count;j++){
			// slots past the treasure count are never set up
			if(ivs[j]!=null){
				ivs[j].setClickable(click);
			}
		}
	}
	
	/**
	 * slot is the index of the found target in arImageNames1, used to show its image.
	 */
	class MyDialog extends Dialog {
		private TextView tv1;
		private TextView tv2;
		private TextView tv3;
		private Button btn;
		private Window window = null;
		private Context cxt;
		private int slot;
		/**
		 * Set when remain is 0; the button then also opens HomeActivity.
		 */
		private boolean  is_to_home = false;
		private LinearLayout LL;
		private ImageView iv;

		public MyDialog(Context context,int slot ) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.slot = slot;
			cxt = context;
		}

		public void setDisplay() {
			setContentView(R.layout.ar_game_dialog);
			LL=(LinearLayout) findViewById(R.id.LL);
			ViewGroup.LayoutParams lParams=LL.getLayoutParams();
			lParams.width=setSize.getW(500);
			lParams.height=setSize.getH(800);
			LL.setLayoutParams(lParams);
			LL.setPadding(0, setSize.getH(60), 0, 0);
			
			iv=(ImageView) findViewById(R.id.ivDialog);
			getW=setSize.getW(350);
			getH=setSize.getH(getW,350,350);
			iv.setLayoutParams(setParams.setLLLP(getW, getH));
			iv.setImageBitmap(bmCache.getARBitmap(arImageNames1.get(slot)+".png",cxt));
			
			tv1 = (TextView) findViewById(R.id.tv1);
			tv1.setTextColor(getResources().getColor(R.color.white));
			tv1.setTextSize(DisplayUtil.px2sp(cxt, 30));
			tv1.setText(txtInfo);
			setPadding(tv1, 0, 80, 0, 20);
			tv3 = (TextView) findViewById(R.id.tv3);
			String str = getString(R.string.ar_dialog_info_3) + remain
						+ getString(R.string.ar_dialog_info_4);
			// Completion: the count text is replaced by a fixed completion message, tv1 and tv3
			// are hidden, and use is cleared on treasure rows.
			if(remain==0){
				is_to_home=true;
				tv1.setVisibility(View.GONE);
				str="恭喜您，已经找到以上全部展品!";
				tv3.setVisibility(View.GONE);
				String sql="update ar set use = 0 where treasure=1";
				db.execSQL(sql);
			}
			
			tv2 = (TextView) findViewById(R.id.tv2);
			tv2.setTextColor(getResources().getColor(R.color.white));
			tv2.setTextSize(DisplayUtil.px2sp(cxt, 30));
			tv2.setText(str);

			tv3.setTextColor(getResources().getColor(R.color.white));
			tv3.setTextSize(DisplayUtil.px2sp(cxt, 30));
			tv3.setText(getString(R.string.ar_dialog_info_5));
			

			btn = (Button) findViewById(R.id.btn);
			btn.setTextColor(getResources().getColor(R.color.white));
			btn.setTextSize(DisplayUtil.px2sp(cxt, 30));
			btn.setText(getString(R.string.sure));
			btn.setBackgroundResource(R.drawable.btn_selector);
			btn.setLayoutParams(setParams.setLLLPs(130, 79));
			btn.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if(is_to_home) {
						System.out.println("跳到主页");
						Intent intent1 = new Intent(getApplicationContext(),HomeActivity.class);
						startActivity(intent1);
					}
					System.out.println(" 点击确定");
					// Dismisses this dialog, since md was assigned to it before setDisplay ran.
					md.dismiss();
				}
			});

			setProperty();
			show();
		}

		/**
		 * Anchors the dialog at the bottom, raised by a scaled 20, without dimming the screen
		 * behind it; runs before show.
		 */
		public void setProperty() {
			window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = setSize.getH(20);
			wl.alpha = 1.0f;
			wl.dimAmount = 0.0f; // 去背景遮盖, 只是不变暗而已
			wl.gravity = Gravity.BOTTOM;
			window.setAttributes(wl);
		}
	}
	
	 /**
	  * Sends the completion status to the server off the main thread; a result of "0" sets
	  * upload_success=1 on the first treasure row the query returns, reopening db if it is null.
	  */
	 public class BelmerixAsyncTask extends AsyncTask<Object,Object,Object>{
		 @Override
		 public void onCancelled() {
			 super.onCancelled();
		 }
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			publishProgress();
			System.out.println("result="+result);
			if(result.equals("0")){
				DbHelper dbHelper;
				ContentValues cv=new ContentValues();
				cv.put("upload_success", 1);
				if(null == db){
					dbHelper=new DbHelper(cxt);
					db=dbHelper.getWritableDatabase();
				}
				Cursor c=db.rawQuery("select * from ar where treasure = 1", null);
				c.moveToFirst();
				int arid=c.getInt(c.getColumnIndex("arid"));
				db.update("ar", cv, "arid=?", new String[]{arid+""});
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
			httpConnect=new MyHttpClient();
			return httpConnect.uploadStatue(urlServer, null, token, "submittreasure");
		}
	}	
		
	/**
	 * Params are the image file name and the slot index; shows a progress dialog while downloading
	 * into CreateARFile.ARPath, then opens the slot or shows a failure toast.
	 */
	private final class AsyncTaskPic extends AsyncTask<Object, Object, Object> {
		private String image;
		private int n;

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Calls onCancelled directly to reuse its progress dialog dismissal.
			onCancelled();
			
			// Success is judged by the file existing, not by the result string.
			if(bmCache.checkARPicExist(cxt,image)){
				setShow(n);
			}else {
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

		/**
		 * 开启进度条
		 */
		private void startProgressDialog() {
			// The progress dialog is created once and reused for later downloads.
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			} else {
				prgBar.show();
			}

		}

		/**
		 * 关闭进度条
		 */
		private void stopProgressDialog() {
			if (prgBar != null) {
				if (prgBar.isShowing())
					prgBar.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			image = (String) params[0];
			n = (Integer) params[1];

			// Stays "-1" unless a download completes; for an already cached file nothing is
			// fetched, and onPostExecute still shows it because it checks existence.
			String result = "-1";
			
			httpClient = new MyHttpClient();
			
			if(!bmCache.checkARPicExist(cxt,image)){
				// Built from the server address stored in pre, the image file name and the token.
				String url = pre.getString("server", "")
						+ "/tess/api/ips.php?getimagefile=" + image
						+ "&token=" + token;
				try {
					DownloadDB.downImageFile(url, image, CreateARFile.ARPath,httpClient);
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
