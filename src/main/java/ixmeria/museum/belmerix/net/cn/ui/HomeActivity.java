/*
 * Builds the home screen in one of two modes, on-site or offline, chosen in initParams before
 * initUI lays out the views. onCreate must call initParams first, because initUI and its helpers
 * read onsite and the unread-message count that initParams sets. One shared touch listener tints
 * the pressed image on ACTION_DOWN. On release it either picks an activity class for a single
 * launch at its end or acts directly, through dialogs, the map view or the AR game download. A
 * second listener resizes the top bar while it is dragged and snaps it open or closed, which also
 * enables or disables the offline bar's settings and refresh buttons.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.ARAsyncTaskPic;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;

public class HomeActivity extends UIActivity
{
	private final String TAG = "HomeActivity";
	
	// view
	private LinearLayout ll_topSeekBar;
	private ImageView img_refresh,img_setting,img_start,img_game,img_question,img_map,
		img_footer1,img_footer2,img_footer3,img_footer4;
	private TextView txt_info1,txt_info2,txt_info3,txt_info4,txt_msg;
	
	// 参数
	private int countMsg,y,yOld,topOffset,topSeekBarMinHeight,
		topSeekBarMaxHeight, success;
	/**
	 * signMove is "" after a touch down and "up" or "down" after the latest drag step that changed
	 * y; ACTION_UP uses it to choose the snap direction.
	 */
	private String image, signMove;
	private boolean signBack, onsite;

	private ARAsyncTaskPic asyncTaskPic;
	/**
	 * Filled by setOnsiteARGame with one tag image id per treasure row, then checked against the
	 * picture cache.
	 */
	private ArrayList<String> arrImage = new ArrayList<String>();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event of a press opens the exit dialog and is consumed; repeat
		// events from a held key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			MyDialog.dialogExit(cxt, R.string.dialog_exit).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// txt_msg exists only if initUI found unread messages. Otherwise the badge is left
		// untouched here. When it exists, the count is re-read on each resume and the badge is
		// hidden once it reaches zero.
		if(txt_msg != null)
		{
			setMsg();
			if(countMsg == 0)
				txt_msg.setVisibility(View.GONE);
			else
				txt_msg.setText(""+countMsg);
		}
		// Re-run so the start button matches the current "auto" and "count" preferences after
		// returning from another screen.
		setStartTxt();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initParams();
		initUI();
	}
	
	private void initParams()
	{
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
			|	PowerManager.ON_AFTER_RELEASE, "WakeLock");
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright while the lock is held; ON_AFTER_RELEASE
		// keeps it on briefly after release.
		wakeLock.acquire();
		
		intent = getIntent();
		// Screens that open Home without the extra (the tour's door, the game, the update log) get
		// the on-site Home; an explicit false gives the offline one.
		onsite = intent.getBooleanExtra("onsite", true);
		// on site, the beacons open the exhibit the visitor stands at
		if(onsite && Conf.BEACON_ON)
			startMainService();
		// topOffset is added to raw touch Y before Y becomes the bar height. The open height
		// leaves the bottom 115 scaled units free, the same height given to the footer images.
		topOffset = setSize.getH(40);
		topSeekBarMinHeight = setSize.getH(55);
		topSeekBarMaxHeight = sh-setSize.getH(115);
		setMsg();
	}
	
	private void setMsg()
	{
		// Only the number of rows with enable and read both 0 is needed, so the cursor is counted
		// and closed at once.
		c = db.rawQuery("select messageid from message where enable = 0 and read = 0", null);
		countMsg = c.getCount();
		c.close();
	}
	
	private void initUI()
	{
		// setSeekBarContent adds its views to ll_topSeekBar, so the bar must be assigned before
		// either branch runs.
		ll_topSeekBar = setLinearLayout(R.id.ll_topSeekBar, MATCH_PARENT, MATCH_PARENT, 55, 2);
		ll_topSeekBar.setOnTouchListener(seekBarOnTouch);
		if(!onsite)
		{
			ll_topSeekBar.setBackgroundResource(R.drawable.home_top_seekbar_off_line);
			setSeekBarContent(false,R.string.home_off_line_info1,R.string.home_off_line_info2,
				R.string.home_off_line_info3,R.string.home_off_line_info4);
		}
		else
		{
			ll_topSeekBar.setBackgroundResource(R.drawable.home_top_seekbar_line);
			setSeekBarContent(true,R.string.home_line_info1,R.string.home_line_info2,
				R.string.home_line_info3,R.string.home_line_info4);
		}
		setBtn();
		initFooter();
		setImg(R.id.img_house, R.drawable.home_house, MATCH_PARENT, 345, Conf.LINEAR_LAYOUT, 0, 0, 0, 115);
		// The badge view is only set up when there is something to show, which is why onResume
		// checks txt_msg for null.
		if(countMsg > 0)
		{
			txt_msg = setTxt(R.id.txt_msg, R.color.white, ""+countMsg, R.drawable.red_ball,
				20, 31, 31, Conf.LINEAR_LAYOUT, true, 207, 0, 0, 33);
		}
	}
	
	private void initFooter()
	{
		// Each footer button takes a quarter of the raw screen width (e.g. 1080 / 4 = 270 pixels),
		// while the height of 115 is scaled through setSize.
		int x = sw/4;
		if(onsite)
			img_footer1 = setImg(R.id.img_footer1, R.drawable.footer_exhibit, x, 115);
		else
			img_footer1 = setImg(R.id.img_footer1, R.drawable.footer_hotline, x, 115);
		img_footer2 = setImg(R.id.img_footer2, R.drawable.footer_message, x, 115);
		img_footer3 = setImg(R.id.img_footer3, R.drawable.footer_collect, x, 115);
		img_footer4 = setImg(R.id.img_footer4, R.drawable.footer_more, x, 115);
		
		img_footer1.setOnTouchListener(onTouch);
		img_footer2.setOnTouchListener(onTouch);
		img_footer3.setOnTouchListener(onTouch);
		img_footer4.setOnTouchListener(onTouch);
	}
	
	private ImageView setImg(int id, int drawable, int x, int y)
	{
		ImageView img = (ImageView) findViewById(id);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		img.setImageBitmap(bmCache.getBitmap(drawable, cxt));
		img.setLayoutParams(setParams.setLLLP(x, setSize.getH(y)));
		return img;
	}
	
	private void setBtn()
	{
		// Offline mode has no question button, so img_question stays null and gets its listener
		// behind a null check. Its game and map buttons are 184 square instead of 150.
		if(onsite)
		{
			img_start = setImg(R.id.img_start, R.drawable.home_start, 425, 259, Conf.LINEAR_LAYOUT, 0, -110, 0, 70);
			img_game = setImg(R.id.img_game, R.drawable.home_game, 150, 150, Conf.LINEAR_LAYOUT, 0, 0, 30, 0);
			img_question = setImg(R.id.img_question, R.drawable.home_question, 150, 150, Conf.LINEAR_LAYOUT, 0, 0, 0, 0);
			img_map = setImg(R.id.img_map, R.drawable.home_map, 150, 150, Conf.LINEAR_LAYOUT, 30, 0, 0, 0);
		}
		else
		{
			img_start = setImg(R.id.img_start, R.drawable.home_panorama, 425, 259, Conf.LINEAR_LAYOUT, 0, -110, 0, 70);
			img_game = setImg(R.id.img_game, R.drawable.home_around, 184, 184, Conf.LINEAR_LAYOUT, 0, 0, 30, 0);
			img_map = setImg(R.id.img_map, R.drawable.home_map2, 184, 184, Conf.LINEAR_LAYOUT, 30, 0, 0, 0);
		}
		img_start.setOnTouchListener(onTouch);
		img_game.setOnTouchListener(onTouch);
		img_map.setOnTouchListener(onTouch);
		if(img_question != null) img_question.setOnTouchListener(onTouch);
		setStartTxt();
	}
	
	private void setStartTxt()
	{
		if(img_start != null)
		{
			if(onsite)
			{
				// With "auto" set the start image is shown whatever "count" holds. The start tap
				// itself decides between the door and navigation screens by "count" alone.
				if(pre.getBoolean("auto", false))
					img_start.setImageBitmap(bmCache.getBitmap(R.drawable.home_start, cxt));
				else
				{
					if(pre.getInt("count", 0) == 0)
						img_start.setImageBitmap(bmCache.getBitmap(R.drawable.home_start, cxt));
					else
						img_start.setImageBitmap(bmCache.getBitmap(R.drawable.home_continue, cxt));
				}
			}
			else
				img_start.setImageBitmap(bmCache.getBitmap(R.drawable.home_panorama, cxt));
		}
	}
	
	/**
	 * The onsite parameter shadows the field; initUI passes the literal that matches the field's
	 * branch.
	 */
	private void setSeekBarContent(boolean onsite, int info1, int info2, int info3, int info4)
	{
		
		txt_info1 = setTxt(-1, R.color.green, info1, -1, 40, WRAP_CONTENT, WRAP_CONTENT,
			Conf.LINEAR_LAYOUT, true, 0, 50, 0, 0);
		txt_info2 = setTxt(-1, R.color.green, info2, -1, 40, WRAP_CONTENT, WRAP_CONTENT,
			Conf.LINEAR_LAYOUT, true);
		txt_info3 = setTxt(-1, R.color.white, info3, -1, 40, WRAP_CONTENT, WRAP_CONTENT,
			Conf.LINEAR_LAYOUT, true);
		txt_info4 = setTxt(-1, R.color.white, info4, -1, 40, WRAP_CONTENT, WRAP_CONTENT,
			Conf.LINEAR_LAYOUT, true, 0, 0, 0, 100);
		setPadding(txt_info2, 0, 0, 0, 20);
		
		ll_topSeekBar.addView(txt_info1);
		ll_topSeekBar.addView(txt_info2);
		ll_topSeekBar.addView(txt_info3);
		ll_topSeekBar.addView(txt_info4);
		
		// Offline, the bar also gets a settings and refresh row and red first two lines. These
		// buttons get no listener here; setOnTouch attaches one only once the bar is dragged
		// downward.
		if(!onsite)
		{
			LinearLayout ll = new LinearLayout(cxt);
			ll.setGravity(Gravity.CENTER);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			img_setting = setImg(-1, R.drawable.setting, 136, 86, Conf.LINEAR_LAYOUT, 0, 0, 20, 0);
			img_refresh = setImg(-1, R.drawable.refresh, 136, 86, Conf.LINEAR_LAYOUT, 20, 0, 0, 0);
			ll.addView(img_setting);
			ll.addView(img_refresh);
			ll_topSeekBar.addView(ll);
			txt_info1.setTextColor(getResources().getColor(R.color.red));
			txt_info2.setTextColor(getResources().getColor(R.color.red));
		}
	}
	
	private void setOnTouch(boolean enabled)
	{
		// img_setting and img_refresh are created together, and only offline, so one null check
		// covers both and makes this a no-op on site.
		if(img_setting != null)
		{
			if(!enabled)
			{
				img_setting.setOnTouchListener(null);
				img_refresh.setOnTouchListener(null);
			}
			else
			{
				img_setting.setOnTouchListener(onTouch);
				img_refresh.setOnTouchListener(onTouch);
			}
		}
	}

	private View.OnTouchListener onTouch = new View.OnTouchListener() // 按钮按下出现背景
	{	
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The pressed image is kept in the shared img field so that the release event clears
			// the tint on the same view.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				img = null;
				if(v == img_refresh)
					img = img_refresh;
				else if(v == img_setting)
					img = img_setting;
				else if(v == img_start)
					img = img_start;
				else if(v == img_game)
					img = img_game;
				else if(v == img_map)
					img = img_map;
				else if(v == img_footer1)
					img = img_footer1;
				else if(v == img_footer2)
					img = img_footer2;
				else if(v == img_footer3)
					img = img_footer3;
				else if(v == img_footer4)
					img = img_footer4;
				if(img != null)
					img.setColorFilter(getResources().getColor(R.color.green_33));
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
			{
				// A fresh Intent per release stops action, data or extras from an earlier tap
				// leaking into this launch.
				intentClass = null;
				intent = new Intent();
				if(img != null)
					img.setColorFilter(null);
				if(v == img_refresh)
				{
					// Restarts MainActivity above a cleared back stack and finishes this screen.
					intent.setClass(cxt, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition();
					finish();
				}
				else if(v == img_setting)
				{
					Intent it = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivityForResult(it, 0);
				}
				else if(v == img_start)
				{
					if(onsite)
					{
						// A zero "count" preference sends the visitor through the door screen,
						// which also receives the mode; otherwise navigation opens directly. Both
						// get sign "right".
						if(pre.getInt("count", 0) == 0)
						{
							intentClass = DoorActivity.class;
							intent.putExtra("onsite", onsite);
						}
						else
						{
							intentClass = NavigationActivity.class;
						}
						intent.putExtra("sign","right");
					}
					else
						intentClass = ListPanoramaRoomActivity.class;
				}
				else if(v == img_game) 
				{
					// May set intentClass, which the shared launch below then uses; in the
					// download case it leaves intentClass unset.
					setOnsiteARGame();
				}
				
				else if(v == img_map)
				{
					if(onsite) 
					{
						intentClass = ListMapsActivity.class;
					}
					else 
					{
						// toMapAddress starts its own activity on the shared intent; intentClass
						// stays null, so the shared launch below does not fire a second time.
						toMapAddress();
					}
				}
				else if(v == img_footer1)
				{
					if(onsite)
					{
						intentClass = ListExhibitActivity.class;
						intent.putExtra("sign", 3);
					}
					else
						intentClass = HotLineActivity.class;
				}
				else if(v == img_footer2)
					intentClass = ListInfoActivity.class;
				else if(v == img_footer3)
				{
					// Collected places open the exhibit list with sign 2; with none, only a dialog
					// is shown.
					c = db.rawQuery("select placeid from place where collect = 1", null);
					if(c.getCount() > 0)
					{
						intentClass = ListExhibitActivity.class;
						intent.putExtra("sign", 2);
					}
					else
						MyDialog.dialogSimple(cxt, getResources().getString(R.string.dialog_not_collect), false, true, null).show();
					c.close();
				}
				else if(v == img_footer4)
					MyDialog.moreDialog(cxt, onsite+"").show();
				
				else if(v == img_question) // 交互游戏
					intentClass = QuestionChallengeActivity.class;
				
				// Single launch point for every branch that only chose a class.
				if(intentClass != null)
				{
					intent.setClass(cxt, intentClass);
					startActivity(intent);
					overridePendingTransition();
				}
			}
			// Consuming ACTION_DOWN is what makes the view keep receiving the matching UP or
			// CANCEL event.
			return true;
		}
	};
	
	View.OnTouchListener seekBarOnTouch = new View.OnTouchListener() // 顶部拖动栏
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Example: a raw Y of 300 with topOffset 40 gives y = 340, which becomes the bar
			// height if it is below topSeekBarMaxHeight.
			y = (int)event.getRawY() + topOffset;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					signMove = "";
					break;
				case MotionEvent.ACTION_MOVE:
					// At or beyond the maximum, FLLP keeps its previous value, so the bar stops
					// growing. A negative y falls back to the closed height.
					if(y < topSeekBarMaxHeight)
						FLLP = setParams.setFLLP(MATCH_PARENT, y);
					if(y < 0)
						FLLP = setParams.setFLLP(MATCH_PARENT, topSeekBarMinHeight);
					ll_topSeekBar.setLayoutParams(FLLP);
					// Direction comes from the previous sample. yOld 340 and y 360 gives +20,
					// which is "down" and enables the offline buttons. y 350 after that is "up"
					// and disables them. Equal values change nothing.
					if(y - yOld > 0)
					{
						signMove = "down";
						setOnTouch(true);
					}
					else if(y - yOld != 0)
					{
						signMove = "up";
						setOnTouch(false);
					}
					yOld = y;
					break;
				case MotionEvent.ACTION_UP:
					// A tap without movement leaves signMove "" and simply reapplies the last
					// FLLP.
					if(signMove.equals("up"))
					{
						FLLP = setParams.setFLLP(MATCH_PARENT, topSeekBarMinHeight);
						signBack = false;
					}
					else if(signMove.equals("down"))
					{
						FLLP = setParams.setFLLP(MATCH_PARENT, topSeekBarMaxHeight);
						signBack = true;
					}
					if(FLLP != null)
						ll_topSeekBar.setLayoutParams(FLLP);
					break;
			}
			return true;
		}
	};

	private void toMapAddress() {
		// Only the first row of the hotline–translation join is used. "chn" picks the name through
		// GetSqlStr.getSqlName, any other language the "english" column.
		Cursor cursor = db.rawQuery("select chinese, english from hotline join translation on original = address", null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String address;
			if (language.equals("chn")) {
				address = GetSqlStr.getSqlName(cursor);
			} else {
				address = GetSqlStr.getSqlNameEn(cursor, "english");
			}
			// A blank address opens nothing, and the cursor is still closed below.
			if (!address.trim().equals("")) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+address));
				startActivity(intent);
				overridePendingTransition();
			}
		}
		cursor.close();
	}


	public void setOnsiteARGame() {
		// Every treasure row is read, since the game draws its six from all of them; success counts
		// those whose success column is "1".
		c = db.rawQuery("select tagimageid1, success, upload_success from ar where treasure = 1", null);
		count = c.getCount();
		success = 0;
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			image = c.getString(c.getColumnIndex("tagimageid1"));
			arrImage.add(image);
			if (c.getString(c.getColumnIndex("success")).equals("1")) {
				success++;
			}
		}
		c.close();
		Log.i(TAG, "arrImage size in setOnsiteARGame：" + arrImage);

		if (arrImage.size() > 0) {
			int sum = 0;
			// Counts how many tag images already exist in the cache as "<id>.png".
			for(int i=0;i<arrImage.size();i++)
			{
				if((bmCache.checkARPicExist(cxt, arrImage.get(i)+".png")))
				{
					sum += 1;
				}

			}
			// If any image is missing, the prepared intent is handed to ARAsyncTaskPic, which
			// downloads from the given path; intentClass stays null, so onTouch launches nothing
			// itself.
			if(sum !=arrImage.size()) {
				// 图片不全时先下载图片
				if (success == 6) {
					intent.setClass(cxt, ARGameTempActivity.class);
				} else {
					intent.setClass(cxt, ARGameTempActivity.class);
				}
				asyncTaskPic = new ARAsyncTaskPic();
				asyncTaskPic.setParams(cxt, pre, null, bmCache, arrImage, true, intent, "/tess/api/ips.php?getimagefile=");
				asyncTaskPic.execute();
			}
			else
			{
				// With every image present, intentClass is set, and onTouch's shared launch opens
				// the game after this method returns.
				if (success == 6) {
					intentClass = ARGameTempActivity.class;
				} else {
					intentClass = ARGameTempActivity.class;
				}
			}
		} else {
			// No treasure rows means there is no game to start, so only an information dialog
			// appears.
			MyDialog.dialogSimple(cxt, getString(R.string.dialog_not_info), false, true, null).show();
		}
	}

}
