/*
 * Builds and runs the detail screen for one place, which is either a hall or an object.
 * setInitRoom stores the shared context, database, bitmap cache and sizing helper, then runs
 * initUI once to find, size and wire every view; after that, setParams fills those views for one
 * record and can be called again for each new record. The description panel grows and shrinks
 * between minHeight and maxHeight through drags (frameUpTouch) and taps (myOnClick). scrollSign
 * decides whether the inner ScrollView may scroll, and signMove records whether the next tap
 * expands or collapses the panel. The star button writes the collect flag both into the shared
 * collectArray at index count and into the place table, while the bottom menu opens the exhibit
 * list, finishes the activity, or offers the positioning screen.
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.belmerix.museum.ixmeria.util.AsyncImageLoader;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;
import ixmeria.museum.belmerix.net.cn.ui.ListExhibitActivity;
import ixmeria.museum.belmerix.net.cn.ui.NavigationActivity;
import ixmeria.museum.belmerix.net.cn.ui.NavigationActivity2;
import ixmeria.museum.belmerix.net.cn.ui.NavigationLoadingActivity;
import ixmeria.museum.belmerix.net.cn.ui.NavigationLoadingActivity2_COPY;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class InitRoom {
    /**
     * Sizing helper; every pixel size in this class passes through its getH or getW before it
     * reaches a view.
     */
    private SetSize setSize;
	private SharedPreferences pre;
	private boolean signAuto;
	/**
	 * Collapsed and fully expanded heights of the description panel, fixed in setInitRoom from
	 * getH(250) and getH(750); drags and taps keep the panel between them.
	 */
	private int minHeight,maxHeight;

	private LinearLayout tvInfoLL,textInfoLL,menuLL,ll_title;
	public LinearLayout hideBtnsLL;
	public LinearLayout hideBtnsMenuTop;
	public LinearLayout hideBtnsMenuBottom;
	private ImageView imageView,txt_shadow;
	private ImageView shadow;
	private ImageView exhibitBtn,homeBtn,mapBtn;
	private TextView tvTitle;
	/**
	 * move holds the adjusted touch y recorded on ACTION_DOWN so that ACTION_UP can measure the
	 * drag; frameUpTouch declares a local y that hides this field.
	 */
	private int y,move;
	private View view;
	private RelativeLayout arBtn,cameraBtn,questionBtn,treasureBtn,audioBtn,
			seeBtn,photoBtn,shareBtn,panoramaBtn,phoneBtn,editBtn,fullBtn;
	private ImageView frameUpBtn,frameDownIV,collectBtn,titleIcon;
	private FrameLayout flFrameUpBtn;
	private ImageView imgAR,imgCamera,imgQuestion,imgTreasure,
			imgAudio, imgSee, imgPhoto,imgShare,imgPanorama,imgPhone,imgEdit,imgFull;
	/**
	 * lp is shared scratch space: each sizing step assigns a new LayoutParams to it, and
	 * setLayoutParams then applies whatever it holds to both the scroll view and its frame.
	 */
	private LinearLayout.LayoutParams imageLp,lp,frameDownIVLp,menuLp,collectBtnLp,linearLayoutParams,hideBtnsLp;
	private Handler handler;
	private Runnable updateThread;
	private Drawable bg;
	private TextView tvInfo;
	private ScrollView myScroll;
	private BitmapCache bmCache;
	private String type,image,strTitle,strDescription,path,provider,language;
	private SQLiteDatabase db;
	/**
	 * id is the placeid used for database updates and the exhibit query; count is the index of the
	 * current record in collectArray.
	 */
	private int SH,SW,id,count,collect,width,height;
	private Intent intent;
	/**
	 * While scrollSign is false, the custom ScrollView in initUI refuses ACTION_MOVE events, so
	 * its content cannot scroll.
	 */
	private Boolean collectSign,scrollSign;
	private Class<?> intentClass;
	private Boolean offsetSign;
	private Animation animation1, animation2;
	/**
	 * Chooses which of the two looping scale animations plays when the current one ends.
	 */
	private Boolean boolAnimation = false;
	private File fPath;
	private ContentValues contentValues;
	private final String TAG = "InitRoom";
	private float X, Y;
	private float xFrom, yFrom, xTo, yTo;
	private float scale;
	private Timer t;
	private Boolean boolean1 = false;
	private String[] strs = new String[3];
	private boolean signQuestion;
	private int countAmin = 1;
	private boolean signAnim = false;
	/**
	 * True means the next tap on the text expands the panel, and false means it collapses it;
	 * every resize path keeps this flag up to date.
	 */
	private boolean signMove = true;
	private boolean sign_bmp = false;
	/**
	 * setParams replaces this list with the caller's own list, so the star button's set() calls
	 * change the caller's data as well.
	 */
	private ArrayList<Integer> collectArray = new ArrayList<Integer>();

	/**
	 * Must run before setParams, because initUI creates and looks up every view that setParams
	 * later fills. cxt must be an Activity, because the home handler, the exhibit and map
	 * navigation, and the dialog all cast it to one.
	 */
	public void setInitRoom(int SH, int SW, View view, Context cxt, SQLiteDatabase db,
			BitmapCache bmCache, Handler handler, Runnable updateThread, Drawable bg, 
			SetSize setSize,boolean signAuto,SharedPreferences pre,String language){
		this.SH = SH;
		this.SW = SW;
		this.view = view;
		this.cxt = cxt;
		this.db = db;
		this.bmCache = bmCache;
		this.handler = handler;
		this.updateThread = updateThread;
		this.bg = bg;
		this.setSize = setSize;
		this.signAuto = signAuto;
		this.pre = pre;
		this.language = language;
		minHeight = setSize.getH(250);
		maxHeight = setSize.getH(750);
		initUI();
	}

	/**
	 * Looks up the views, sets their sizes, and attaches listeners once; the values that depend on
	 * a record are left for setParams.
	 */
	public void initUI() {
		animation1 = AnimationUtils.loadAnimation(cxt, R.anim.my_scale_action);
		// The two listeners are identical and together form a loop. boolAnimation starts false, so
		// the first end of animation1 replays animation1 and sets the flag true. From then on, the
		// animations alternate: animation2, then animation1, and so on.
		animation1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (boolAnimation) {
					imageView.setAnimation(animation2);
					animation2.start();
					boolAnimation = false;
				} else {
					imageView.setAnimation(animation1);
					animation1.start();
					boolAnimation = true;
				}
			}
		});
		animation2 = AnimationUtils.loadAnimation(cxt, R.anim.my_scale_small_action);
		animation2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (boolAnimation) {
					imageView.setAnimation(animation2);
					animation2.start();
					boolAnimation = false;
				} else {
					imageView.setAnimation(animation1);
					animation1.start();
					boolAnimation = true;
				}
			}
		});
		offsetSign = true;
		Log.i("SW=",""+SW);
		Log.i("SH=",""+SH);
		//左上标题部分
		intent = new Intent();
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Margins pass through setMargins, so the value 5 is scaled by getW rather than used as
		// raw pixels.
		setMargins(lp, 5, 0, 0, 0);
		tvTitle = (ScrollForeverTextView) view.findViewById(R.id.tvRoomTitle);
		tvTitle.setShadowLayer(3, 3, 3, cxt.getResources().getColor(R.color.black2));
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setLayoutParams(lp);
		// Text sizes are given as pixel values and converted to sp here, so setTextSize reads them
		// in its default unit.
		tvTitle.setTextSize(DisplayUtil.px2sp(cxt, 33));
		//内容部分
		tvInfoLL = new LinearLayout(cxt);

		tvInfo = new TextView(cxt);
		tvInfo.setClickable(true);
		tvInfo.setOnClickListener(myOnClick);
		setTxtPad(setSize.getH(50));
		tvInfo.setTextSize(DisplayUtil.px2sp(cxt, 28));
		tvInfo.setTextColor(cxt.getResources().getColor(R.color.white));

		tvInfoLL.addView(tvInfo);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, setSize.getH(40));

		textInfoLL = (LinearLayout) view.findViewById(R.id.textInfoRoomLL);
		textInfoLL.setLayoutParams(lp);

		scrollSign = false;
		// When scrollSign is false, ACTION_MOVE returns false, so the view does not scroll, and
		// every other action is consumed. When scrollSign is true, the normal ScrollView behaviour
		// applies.
		myScroll = new ScrollView(cxt){
			@Override  
			public boolean onTouchEvent(MotionEvent ev)  
			{  
				if(scrollSign)
				{
					return super.onTouchEvent(ev);
				}
				else
				{
					if(ev.getAction()  == MotionEvent.ACTION_MOVE)
					{
						return false;					
					}
					else
					{
						return true;
					}
				}
			}  		
		};
		// frameUpTouch always returns false, so each event also reaches onTouchEvent above: the
		// listener resizes the panel, and onTouchEvent decides whether the content scrolls.
		myScroll.setOnTouchListener(frameUpTouch);
		myScroll.setVerticalScrollBarEnabled(false);
		myScroll.addView(tvInfoLL);
		textInfoLL.addView(myScroll);

		ll_title = (LinearLayout) view.findViewById(R.id.ll_title);
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(50));
		linearLayoutParams.topMargin = setSize.getH(229);
		ll_title.setLayoutParams(linearLayoutParams);

		//左边图标
		titleIcon = (ImageView) view.findViewById(R.id.titleIcon);
		height = setSize.getH(45);
		width = setSize.getW(height, 45, 45);
		linearLayoutParams = new LinearLayout.LayoutParams(width, height);
		linearLayoutParams.leftMargin = setSize.getW(10);
		titleIcon.setLayoutParams(linearLayoutParams);

		//星标按钮
		collectBtn = (ImageView) view.findViewById(R.id.collectRoomBtn);
		float w = setSize.getW(52);
		float h = setSize.getH((int)w,52,66);
		collectBtnLp = new LinearLayout.LayoutParams((int)w, (int)h);
		collectBtnLp.topMargin = setSize.getH(220);
		collectBtnLp.rightMargin = setSize.getW(5);
		collectBtn.setLayoutParams(collectBtnLp);
		collectBtn.setScaleType(ScaleType.FIT_XY);
		// Toggles based on collectArray.get(count), so setParams must run first to supply a list
		// with a valid index. For example, a stored 1 switches the icon to collect_1, writes "0"
		// and shows the "removed" toast.
		collectBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				contentValues = new ContentValues();
				
				if(collectArray.get(count) == 1){
					collectBtn.setImageBitmap(bmCache.getBitmap(R.drawable.collect_1,cxt));
					contentValues.put("collect", "0");
					//存储到暂时存储空间
					collectArray.set(count, 0);
					Toast.makeText(cxt,cxt.getResources().getString(R.string.toast_un_add), Toast.LENGTH_SHORT).show();
				}else{
					collectBtn.setImageBitmap(bmCache.getBitmap(R.drawable.collect_2,cxt));
					contentValues.put("collect", "1");
					//存储到暂时存储空间
					collectArray.set(count, 1);
					Toast.makeText(cxt,cxt.getResources().getString(R.string.toast_add), Toast.LENGTH_SHORT).show();
				}
				// The flag is stored as the string "0" or "1" in the collect column of the place
				// row whose placeid equals id.
				db.update("place", contentValues, "placeid=?", new String[]{id+""});
			}
		});

		//上拉按钮块
		flFrameUpBtn = (FrameLayout) view.findViewById(R.id.flTextInfoRoom);

		frameUpBtn = (ImageView) view.findViewById(R.id.frameUpRoomIV);
		frameUpBtn.setImageBitmap(bmCache.getBitmap(R.drawable.frame_up,cxt));
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(46));
		frameUpBtn.setLayoutParams(lp);
		frameUpBtn.setScaleType(ScaleType.FIT_XY);
		//图片部分
		imageView = (ImageView) view.findViewById(R.id.imageRoomView);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setAnimation(animation1);

		// H is clamped to at least 60 pixels. It sets the height of every hidden-button row and
		// also pushes the shadow down: its top margin is getH(495) + H + 60.
		int H = setSize.getH(60);

		if(H < 60){
			H = 60;
		}
		
		shadow = (ImageView)view.findViewById(R.id.shadow);
		shadow.setScaleType(ScaleType.FIT_XY);
		shadow.setImageBitmap(bmCache.getBitmap(R.drawable.shadow_down,cxt));
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(20));
		linearLayoutParams.topMargin = setSize.getH(495) + H +60;
		shadow.setLayoutParams(linearLayoutParams);
		
		txt_shadow = (ImageView)view.findViewById(R.id.txt_shadow);
		txt_shadow.setScaleType(ScaleType.FIT_XY);
		txt_shadow.setImageBitmap(bmCache.getBitmap(R.drawable.shadow_down,cxt));
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(20));
		txt_shadow.setLayoutParams(linearLayoutParams);
		
		hideBtnsLL = (LinearLayout)view.findViewById(R.id.hideBtnsLayout);
		hideBtnsMenuTop = (LinearLayout)view.findViewById(R.id.menu_top);
		hideBtnsMenuBottom = (LinearLayout)view.findViewById(R.id.menu_bottom);
		hideBtnsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		hideBtnsLp.topMargin = setSize.getH(470);
		hideBtnsLL.setLayoutParams(hideBtnsLp);
		hideBtnsLL.setVisibility(View.VISIBLE);

		// Tapping the picture toggles the button panel; the button animations restart only when
		// the panel becomes visible.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hideBtnsLL.getVisibility() == View.VISIBLE){
					hideBtnsLL.setVisibility(View.INVISIBLE);
				}else{
					hideBtnsLL.setVisibility(View.VISIBLE);
					setBtnAnims();
				}

			}
		});
		
		// All twelve button containers share this one params object; a weight of 1 splits each row
		// equally among the buttons it holds.
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, H, 1);
		linearLayoutParams.rightMargin = setSize.getW(2);
		linearLayoutParams.leftMargin = setSize.getW(2);
		linearLayoutParams.gravity = Gravity.CENTER;

		fullBtn = new RelativeLayout(cxt);
		fullBtn.setLayoutParams(linearLayoutParams);
		imgFull = new ImageView(cxt);
		addButtonImage(fullBtn, imgFull,R.drawable.hide_full);

		arBtn = new RelativeLayout(cxt);
		arBtn.setLayoutParams(linearLayoutParams);
		imgAR = new ImageView(cxt);
		addButtonImage(arBtn, imgAR,R.drawable.hide_ar);

		phoneBtn = new RelativeLayout(cxt);
		imgPhone = new ImageView(cxt);
		addButtonImage(phoneBtn, imgPhone,R.drawable.hide_phone);
		phoneBtn.setLayoutParams(linearLayoutParams);

		audioBtn = new RelativeLayout(cxt);
		imgAudio = new ImageView(cxt);
		addButtonImage(audioBtn, imgAudio,R.drawable.hide_audio);
		audioBtn.setLayoutParams(linearLayoutParams);

		editBtn = new RelativeLayout(cxt);
		imgEdit = new ImageView(cxt);
		addButtonImage(editBtn, imgEdit,R.drawable.hide_edit);
		editBtn.setLayoutParams(linearLayoutParams);

		shareBtn = new RelativeLayout(cxt);
		imgShare = new ImageView(cxt);
		addButtonImage(shareBtn, imgShare,R.drawable.hide_share);
		shareBtn.setLayoutParams(linearLayoutParams);

		seeBtn = new RelativeLayout(cxt);
		imgSee = new ImageView(cxt);
		addButtonImage(seeBtn, imgSee,R.drawable.hide_see);
		seeBtn.setLayoutParams(linearLayoutParams);
		
		panoramaBtn = new RelativeLayout(cxt);
		imgPanorama = new ImageView(cxt);
		addButtonImage(panoramaBtn, imgPanorama,R.drawable.hide_panorama);
		
		panoramaBtn.setLayoutParams(linearLayoutParams);
		
		questionBtn = new RelativeLayout(cxt);
		imgQuestion = new ImageView(cxt);
		addButtonImage(questionBtn, imgQuestion,R.drawable.hide_question);
		questionBtn.setLayoutParams(linearLayoutParams);
		
		cameraBtn = new RelativeLayout(cxt);
		imgCamera = new ImageView(cxt);
		addButtonImage(cameraBtn, imgCamera,R.drawable.hide_camera);
		cameraBtn.setLayoutParams(linearLayoutParams);
		
		treasureBtn = new RelativeLayout(cxt);
		imgTreasure = new ImageView(cxt);
		addButtonImage(treasureBtn, imgTreasure,R.drawable.hide_treasure);
		treasureBtn.setLayoutParams(linearLayoutParams);
		
		photoBtn = new RelativeLayout(cxt);
		imgPhoto = new ImageView(cxt);
		addButtonImage(photoBtn, imgPhoto,R.drawable.hide_photo);
		photoBtn.setLayoutParams(linearLayoutParams);

		//下拉按钮块
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(18));
		frameDownIV = (ImageView) view.findViewById(R.id.frameDownRoomIV);
		frameDownIV.setScaleType(ScaleType.FIT_XY);
		frameDownIV.setImageBitmap(bmCache.getBitmap(R.drawable.frame_down,cxt));
		frameDownIV.setLayoutParams(linearLayoutParams);

		//底部菜单
		menuLL = (LinearLayout) view.findViewById(R.id.menuRoomLL);
		menuLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, setSize.getH(190));
		menuLp.topMargin = setSize.getH(590);
		menuLL.setLayoutParams(menuLp);

		exhibitBtn = (ImageView) view.findViewById(R.id.exhibitRoomBtn);
		exhibitBtn.setImageBitmap(bmCache.getBitmap(R.drawable.menu_exhition, cxt));
		homeBtn = (ImageView) view.findViewById(R.id.homeRoomBtn);
		homeBtn.setImageBitmap(bmCache.getBitmap(R.drawable.menu_home, cxt));
		mapBtn = (ImageView) view.findViewById(R.id.mapRoomBtn);
		mapBtn.setImageBitmap(bmCache.getBitmap(R.drawable.menu_map, cxt));

		mapBtn.setOnTouchListener(onTouch);
		homeBtn.setOnTouchListener(onTouch);

		// In auto mode the map button is removed from the layout; setParams applies the same rule
		// again for each record.
		if(signAuto){
			mapBtn.setVisibility(View.GONE);
		}
	}

    /**
     * The images for the full, edit and share buttons are not animated; only the nine listed here
     * are.
     */
    public void setBtnAnims() {
		setAnim(imgAR);
		setAnim(imgCamera);
		setAnim(imgQuestion);
		setAnim(imgAudio);
		setAnim(imgPanorama);
		setAnim(imgPhone);
		setAnim(imgPhoto);
		setAnim(imgSee);
		setAnim(imgTreasure);
	}

	/**
	 * Each call reassigns the shared bg field, so after initUI it holds hide_btn_bg instead of the
	 * drawable passed to setInitRoom.
	 */
	private void addButtonImage(RelativeLayout btn,ImageView imageView,int resourceid) {
		imageView.setImageResource(resourceid);
		bg = cxt.getResources().getDrawable(R.drawable.hide_btn_bg);
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(params);
		btn.addView(imageView);
		btn.setBackgroundDrawable(bg);
	}

	/**
	 * Scales the view from 1.0 to 1.5 around its own centre over 1000 ms and repeats 1000 more
	 * times. With the default restart mode, each run snaps back to full size before growing again.
	 */
	private void setAnim(View btn)  {      
		//缩放动画
		Animation biger = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		biger.setRepeatCount(1000);
		biger.setDuration(1000);
		Animation smaller = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f);  
		btn.startAnimation(biger);
	}  

	/**
	 * The adjusted raw screen y, which is the finger position minus getH(100), is used directly as
	 * the new panel height.
	 */
	OnTouchListener frameUpTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventaction = event.getAction();
			int y = (int) event.getRawY() - setSize.getH(100);
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				move = y;
				break;
			case MotionEvent.ACTION_UP:
				y = (int) event.getRawY() - setSize.getH(100);
				// On release, a drag of more than getH(20) over text taller than getH(150) expands
				// the panel; anything else collapses it to minHeight. For example, with move 300,
				// release 340 and text height 500 under maxHeight 750, the panel becomes 500 +
				// getH(50) tall and signMove becomes false.
				if (y - move > setSize.getH(20) && tvInfo.getHeight() > setSize.getH(150)) {
					if(tvInfo.getHeight() > maxHeight){
						lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, maxHeight);
						scrollSign = true;
						myScroll.setVerticalScrollBarEnabled(true);
						//文本下边距
						setTxtPad(setSize.getH(50));
					}else{
						lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, tvInfo.getHeight()+setSize.getH(50));
					}
					signMove = false;
				}else{
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
					signMove = true;
				}
				setLayoutParams();
				break;
			case MotionEvent.ACTION_MOVE:
				// The checks run in order, and each later one overrides the earlier ones. For
				// example, if y is 900, the text is 500 tall and maxHeight is 750, lp is first
				// capped at 500 + getH(50) and then replaced by 750 with scrolling turned on.
				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, y);
				scrollSign = false;
				myScroll.setVerticalScrollBarEnabled(false);
				myScroll.scrollTo(0, 0);			
				if (y < minHeight) {
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
				}
				if (tvInfo.getHeight() > setSize.getH(150)) {
					if (y > tvInfo.getHeight()+ setSize.getH(50)) {
						lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, tvInfo.getHeight() + setSize.getH(50));
					}
				} else {
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
				}
				
				if(y>maxHeight){
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, maxHeight);
					scrollSign = true;
					myScroll.setVerticalScrollBarEnabled(true);
				}
				
				// The three menu buttons accept clicks only while the dragged height stays below
				// getH(500).
				if (y < setSize.getH(500)) {
					exhibitBtn.setClickable(true);
					homeBtn.setClickable(true);
					mapBtn.setClickable(true);
				} else {
					exhibitBtn.setClickable(false);
					homeBtn.setClickable(false);
					mapBtn.setClickable(false);
				}
				setLayoutParams();
				break;
			}
			// Returning false lets the ScrollView's own onTouchEvent handle the same event.
			return false;
		}
	};

	private ImageView img;
	/**
	 * img is remembered from ACTION_DOWN so that the tint can be cleared on ACTION_UP.
	 * ACTION_CANCEL runs the same navigation code as a release.
	 */
	private OnTouchListener onTouch = new OnTouchListener()	{
		@Override
		public boolean onTouch(View v, MotionEvent event)	{
			if (event.getAction() == MotionEvent.ACTION_DOWN)	{
				img = null;
				if (v == exhibitBtn)	{
					img = exhibitBtn;
				} else if (v == homeBtn) {
					img = homeBtn;
				} else if (v == mapBtn) {
					img = mapBtn;
				}
				if (img != null)	{
					img.setColorFilter(cxt.getResources().getColor(R.color.green_33));
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				intentClass = null;
				intent = new Intent();
				if (img != null)	{
					img.setColorFilter(null);
				}
				if (v == exhibitBtn) {
					intentClass = ListExhibitActivity.class;
					intent.putExtra("sign", 4);
					// The list screen receives sign 4, the current place id as a string, and the
					// title.
					intent.putExtra("parentid", id+"");
					intent.putExtra("title", strTitle);
				} else if (v == homeBtn) {
					// Either navigation activity's player is paused, and its pending updateThread
					// callbacks are removed, before this activity finishes.
					if (NavigationActivity.player != null && NavigationActivity.signPlay) {
						handler.removeCallbacks(updateThread);
						NavigationActivity.player.pause();
					}
					if (NavigationActivity2.player != null && NavigationActivity2.signPlay) {
						handler.removeCallbacks(updateThread);
						NavigationActivity2.player.pause();
					}
					// The current record index is saved under "count" in preferences before
					// finishing.
					pre.edit().putInt("count", count).commit();
					((Activity) cxt).finish();
					((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else if (v == mapBtn) {
					if(NavigationActivity.errInfo2.equals("")){
						positionDialog();
					}
				}

				// Only the exhibit button sets intentClass here. The home button finishes
				// directly, and the map button starts its activity from the dialog.
				if (intentClass != null)	{
					intent.setClass(cxt, intentClass);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
			// Returning true consumes every event, so these buttons never receive ordinary click
			// callbacks.
			return true;
		}
	};

	private OnClickListener myOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			setOnClickLayoutParams();
		}
	};

	/**
	 * The tap version of the resize: it expands when signMove is true and the text is taller than
	 * minHeight, and collapses otherwise. signMove is flipped in both branches, so with text
	 * shorter than minHeight the panel stays collapsed while the flag alternates on each tap.
	 */
	private void setOnClickLayoutParams()
	{
		if(signMove && tvInfo.getHeight()>minHeight){
			if(tvInfo.getHeight() > maxHeight){
				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, maxHeight);
				scrollSign = true;
				myScroll.setVerticalScrollBarEnabled(true);
				//文本下边距
				setTxtPad(setSize.getH(50));
			}else{
				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, tvInfo.getHeight() + setSize.getH(50));
			}
		}else{
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
			scrollSign = false;
			myScroll.setVerticalScrollBarEnabled(false);
			myScroll.scrollTo(0, 0);
		}

		signMove = (signMove)?false:true;
		setLayoutParams();
	}
	/**
	 * Giving both the scroll view and the frame that holds the pull-up strip the same params keeps
	 * their heights equal.
	 */
	private void setLayoutParams()
	{
		myScroll.setLayoutParams(lp);
		flFrameUpBtn.setLayoutParams(lp);
	}
	//文本下边距
	private void setTxtPad(int pad)
	{
		// Left and right padding are scaled by getW; the bottom padding is passed in already
		// scaled.
		tvInfo.setPadding(setSize.getW(30), 0, setSize.getW(20), pad);
	}

	/**
	 * The bottom row fills first, up to four children, and any further buttons go to the top row.
	 * In setParams, full, edit and share plus the first optional button fill the bottom row, and
	 * every later button lands on top.
	 */
	private void addBtn(View btn) {
		if(hideBtnsMenuBottom.getChildCount() < 4) {
			hideBtnsMenuBottom.addView(btn);
		} else {
			hideBtnsMenuTop.addView(btn);
		}
	}
	
  private Boolean signHide;


	/**
	 * Fills the views for one record and can be called repeatedly; it depends on the views created
	 * by initUI and ends with the panel collapsed.
	 */
	public void setParams(String strTitle, String strDescription, ArrayList<Integer> collectArray, 
			String image, boolean signAnim, boolean signHide,String provider, boolean signQuestion,
			String type, int id, String path, int count, boolean signAuto,int placeid)
	{
		this.signAnim = signAnim;
		this.strTitle = strTitle;
		this.id = id;
		this.strDescription = strDescription;
		this.count = count;
		this.signAuto = signAuto;
		this.collectArray = collectArray;
		tvTitle.setText(strTitle);
		tvInfo.setText(TxtAdjust.stringFilter(TxtAdjust.ToDBC(strDescription)));
		
		if(collectArray.get(count) == 1){
			collectBtn.setImageBitmap(bmCache.getBitmap(R.drawable.collect_2,cxt));
		}else{
			collectBtn.setImageBitmap(bmCache.getBitmap(R.drawable.collect_1,cxt));
		}

		bmCache.setIcon(R.drawable.home_house);
		// The cached bitmap shows at once; loadImage may then replace it with the stored file or a
		// downloaded copy.
		imageView.setImageBitmap(bmCache.getBitmap(image, cxt,3));
		Log.i(TAG, "imageid:"+image);
		loadImage(image);
		width = SW;
		// The height keeps the bitmap's aspect ratio at width SW, and the 0.1 factors cancel out.
		// For example, an 800 by 600 bitmap with SW 1080 gives a height of 810. A width of 0 makes
		// the double infinite, which the int cast turns into Integer.MAX_VALUE.
		height = (int)(bmCache.getHeight() * 0.1 / (bmCache.getWidth() * 0.1) * width);
		imageLp = new LinearLayout.LayoutParams(width, height);
		if(bmCache.getPicExist())
			imageLp.topMargin = setSize.getH(215);
		else
			imageLp.topMargin = setSize.getH(230);
		imageView.setLayoutParams(imageLp);

		// Every optional button is hidden first and then shown again only when its condition below
		// holds, so a button visible for an earlier record does not carry over to this one.
		arBtn.setVisibility(View.GONE);
		
		seeBtn.setVisibility(View.GONE);
		phoneBtn.setVisibility(View.GONE);
		audioBtn.setVisibility(View.GONE);
		questionBtn.setVisibility(View.GONE);
		panoramaBtn.setVisibility(View.GONE);
		cameraBtn.setVisibility(View.GONE);
		this.signHide = signHide;
		// Both rows are emptied before any button is re-added, because a view can have only one
		// parent; adding it again without removing it would throw IllegalStateException.
		hideBtnsMenuTop.removeAllViews();
		hideBtnsMenuBottom.removeAllViews();
		hideBtnsMenuBottom.addView(fullBtn);
		addBtn(editBtn);
		addBtn(shareBtn);			
		
		if(provider.equals("soundDiallerProvider")){
			phoneBtn.setVisibility(View.VISIBLE);
			addBtn(phoneBtn);
		}
		
		if (path.equals("")) {
			
		} else {
			audioBtn.setVisibility(View.VISIBLE);
			addBtn(audioBtn);
		}
		
		if(provider.equals("microscopeProvider")){
			seeBtn.setVisibility(View.VISIBLE);
			addBtn(seeBtn);
		}
		
		if (provider.equals("recognitionProvider") || provider.equals("recognitionOverlayProvider")){
			arBtn.setVisibility(View.VISIBLE);
			addBtn(arBtn);
		}
			
		if(provider.equals("panoramaProvider")){
			panoramaBtn.setVisibility(View.VISIBLE);
			addBtn(panoramaBtn);
		}
		
		// The question button is added only when signQuestion is false.
		if(!signQuestion){
			questionBtn.setVisibility(View.VISIBLE);
			addBtn(questionBtn);
		}
		
		if(provider.equals("compassProvider")){
			cameraBtn.setVisibility(View.VISIBLE);
			addBtn(cameraBtn);
		}
		
		addBtn(treasureBtn);
		addBtn(photoBtn);
		
		// HideBtns receives every button view together with the record data, database, cache and
		// preferences, and its setBtns is called straight away.
		new HideBtns(fullBtn,
				arBtn, phoneBtn, editBtn, shareBtn,
				panoramaBtn, questionBtn, audioBtn, seeBtn,
				cameraBtn, treasureBtn,photoBtn, cxt, SW, SH
				, image, strTitle,strDescription
				, signAnim, id,db,provider,path,fPath,handler,updateThread,bmCache,language,pre)
		.setBtns();
		
		// The bottom menu buttons share one params object, with width getW(125) and a height
		// derived from it through the 125 and 79 pair.
		width = setSize.getW(125);
		height = setSize.getH(width, 125, 79);
		lp = new LinearLayout.LayoutParams(width, height);
		
		if(type.equals("hall"))
		{
			bmCache.setIcon(R.drawable.icon_hall);
			// If several rows match, the loop leaves the last row's image in place; if none match,
			// the icon keeps its previous image.
			Cursor c = db.rawQuery("select mapicon_imageid from placetype where placetype = 'hall'", null);
			while (c.moveToNext()) {
				titleIcon.setImageBitmap(bmCache.getBitmap(c.getString(c.getColumnIndex("mapicon_imageid")), cxt));
			}
			c.close();
			
			// A hall shows the exhibit button, with its touch listener, only when some place row
			// has this id as its parentid; otherwise the button is collapsed to 0 by 0.
			c = db.rawQuery("select parentid from place where parentid = "+ id, null);	
			if(c.getCount() == 0)
			{
				setMargins(lp,	25, 0, 25, 0);
				exhibitBtn.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
			else
			{
				setMargins(lp, 10, 0, 10, 0);
				exhibitBtn.setLayoutParams(lp);
				exhibitBtn.setOnTouchListener(onTouch);
			}
			c.close();
		}
		else if(type.equals("object"))
		{
			bmCache.setIcon(R.drawable.icon_object);
			Cursor c = db.rawQuery("select mapicon_imageid from placetype where placetype = 'object'", null);
			while (c.moveToNext()) {
				titleIcon.setImageBitmap(bmCache.getBitmap(c.getString(c.getColumnIndex("mapicon_imageid")), cxt));
			}
			c.close();
			
			// Objects never show the exhibit button, and the remaining buttons get the wider
			// margins of 25.
			setMargins(lp,	25, 0, 25, 0);
			exhibitBtn.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		
		// In auto mode the map button is hidden but still gets the shared params, so the 25
		// margins also apply to the home button below.
		if(signAuto){
			mapBtn.setVisibility(View.GONE);
			setMargins(lp,	25, 0, 25, 0);
			mapBtn.setLayoutParams(lp);
		}else{
			mapBtn.setVisibility(View.VISIBLE);
			mapBtn.setLayoutParams(lp);
		}
		homeBtn.setLayoutParams(lp);

		//恢复初始状态
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
		myScroll.setLayoutParams(lp);
		flFrameUpBtn.setLayoutParams(lp);
		myScroll.scrollTo(0, 0);
		scrollSign = false;
		myScroll.setVerticalScrollBarEnabled(false);

		signMove = true;
	}

	// Shows the cached image file if present, otherwise downloads it
	private void loadImage(String imageid){
		// Image files are looked up by their id under the app's fixed cache directory.
		String path = "/data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageid;
		File file = new File(path);
		if(file.exists()){
			imageView.setImageDrawable(Drawable.createFromPath(path));
		}else{
			String token = pre.getString("token", "");
			AsyncImageLoader imageloadder = new AsyncImageLoader();
			// The request carries the token stored in preferences as a query parameter.
			String url = Conf.SERVER + "/tess/api/ips.php?getimagefile="+imageid+"&token=" + token;
			try {
				DownloadDB.downImageFile(
						url,
						imageid,
						"/data/data/ixmeria.museum.belmerix.net.cn/cache/",
						new MyHttpClient());
			} catch (Exception e) {
				// A failed direct download is only logged; the asynchronous loader below still
				// runs with the same URL.
				e.printStackTrace();
			}

			imageloadder.execute(imageView,
					url, 
					"/data/data/ixmeria.museum.belmerix.net.cn/cache/");
		}
	}
	
	/**
	 * Horizontal margins are scaled with getW and vertical margins with getH.
	 */
	public void setMargins(LinearLayout.LayoutParams linearLayoutParams, int left, int top, int right, int bottom){
		linearLayoutParams.setMargins(setSize.getW(left),
				setSize.getH(top),
				setSize.getW(right),
				setSize.getH(bottom));
	}

	private Context cxt;
	
	
	/**
	 * True means the next tap expands the panel.
	 */
	public boolean getSignMove()
	{
		return signMove;
	}

	public void setMinHeight() {
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);
		myScroll.scrollTo(0, 0);
		scrollSign = false;
		myScroll.setVerticalScrollBarEnabled(false);

		// signMove is negated rather than set. Called on an expanded panel, where signMove is
		// false, it ends true to match the collapsed state; called on a collapsed panel, it ends
		// false.
		signMove = !signMove;
		setLayoutParams();
	}
	
	/**
	 * Uses the same aspect-ratio height and top margin rule as setParams, but shows only the
	 * cached bitmap and does not call loadImage.
	 */
	public void setImage(String image){
		imageView.setImageBitmap(bmCache.getBitmap(image, cxt,3));
		width = SW;
		height = (int)(bmCache.getHeight() * 0.1 / (bmCache.getWidth() * 0.1) * width);
		imageLp = new LinearLayout.LayoutParams(width, height);
		if(bmCache.getPicExist())
			imageLp.topMargin = setSize.getH(215);
		else
			imageLp.topMargin = setSize.getH(230);
		imageView.setLayoutParams(imageLp);
	}
	
	/**
	 * Reports the cache's flag from its last lookup, which is the same flag that chooses the 215
	 * or 230 top margin.
	 */
	public boolean getPicExist(){
		return bmCache.getPicExist();
	}

	/**
	 * Shows a confirm/cancel dialog; confirming starts the positioning loading screen with the
	 * extra pos set to "position".
	 */
	protected void positionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

		builder.setMessage("此功能暂时只支持android4.3以上，如有误差请谅解");

		builder.setTitle("提示");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				// Below Android 4.3 (API 18) the Wi-Fi loading screen opens, as in NavigationActivity.
				intentClass = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? NavigationLoadingActivity2_COPY.class : NavigationLoadingActivity.class;
				// onTouch creates a new intent on every release before calling this method, so the
				// started activity receives only this extra.
				intent.putExtra("pos", "position");
				intent.setClass(cxt, intentClass);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}

		});

		builder.create().show();
	}
}
