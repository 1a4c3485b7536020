/*
 * A twelve-key phone pad plays a recorded story when a listed number is dialled. onCreate reads
 * title, number and file path rows from the dialer table joined to translation. The keypad is set
 * up only when there is at least one row. Each key press vibrates, plays its own tone, then
 * updates the typed digits through setButtonAction and the call-key icon through setCallBG. The
 * call key compares the digits with the stored numbers and plays the matching file from the app
 * cache. The end key stops playback or deletes a digit. The fields signStart (a recording was
 * started) and sign (the number display was hidden by the end key) carry state between presses.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Service;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetFileUri;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;

public class PhoneMusicActivity extends UIActivity implements MediaPlayer.OnCompletionListener {


	/******* 按钮与资源文件的关联 *********/

	
	//将按钮放入数组中，防止重复使用
	private ImageView [] ibs = new ImageView[12];
	private ImageView IVName;
	private TextView TVName;
	// MediaPlayer
	private MediaPlayer mMediaPlayers[] = new MediaPlayer[12];
	private MediaPlayer music;
	
	// 按键音效
	private int[] rawIds = {R.raw.phone_one, R.raw.phone_two,R.raw.phone_three,
			                R.raw.phone_four,R.raw.phone_five,R.raw.phone_six,
			                R.raw.phone_seven,R.raw.phone_eight,R.raw.phone_nine,  
			                R.raw.phone_call,R.raw.phone_zero,R.raw.phone_end};
	// 按键控件ID
	private int[] IBIds = {R.id.one, R.id.two,R.id.three,R.id.four,R.id.five,R.id.six,
            R.id.seven,R.id.eight,R.id.nine,  R.id.call,R.id.zero,R.id.end};
	// 按键图片
	private int[] drawableIds = {R.drawable.phone_one, R.drawable.phone_two, R.drawable.phone_three,
			                     R.drawable.phone_four,R.drawable.phone_five,R.drawable.phone_six,
	                            R.drawable.phone_seven,R.drawable.phone_eight,R.drawable.phone_nine,
	                            R.drawable.phone_call,R.drawable.phone_zero,R.drawable.phone_end};
	
	
	private LinearLayout ll1, ll2, ll3, ll4;
	private int tag;
	private StringBuffer sb;
	
	
	private Vibrator vib;
	
	
	/**
	 * The three lists are filled in step from the same query row, so index k of each describes one
	 * dialable entry.
	 */
	private ArrayList<String> titleArray= new ArrayList<String>();
	private ArrayList<String> numberArray= new ArrayList<String>();
	private ArrayList<String> fileArray= new ArrayList<String>();

	
	private boolean sign, signStart;
	private LinearLayout.LayoutParams linearLayoutParams;

	protected void onDestroy() {
		super.onDestroy();
		// 释放按键音效
		for (int i = 0; i < mMediaPlayers.length; i++) {
			if (mMediaPlayers[i] != null){
				mMediaPlayers[i].release();
				mMediaPlayers[i] = null;
			}
		}
		if (music != null) {
			music.release();
			music = null;
		}
		
		bmCache.clearCache();
		
		// vib exists only when the dialer table had rows.
		if (vib != null)
			vib.cancel();		
		System.runFinalization();//强制调用已失去引用对象的finalize方法
		System.gc();//系统资源不足时，释放内存空间
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back first ends a playing recording and resets the pad, leaving the screen only on a
			// second press; music is non-null only when rows existed, so the digit buffer is then
			// set up too.
			if (music!= null && music.isPlaying()) {
				music.stop();
				IVName.setVisibility(View.GONE);
				TVName.setVisibility(View.GONE);
				TVName.setText("");
				sb.setLength(0);
				signStart = false;
				ibs[11].setImageBitmap(bmCache.getBitmap(R.drawable.phone_end, cxt));
				ibs[9].setImageBitmap(bmCache.getBitmap(R.drawable.phone_call, cxt));
				b = true;
			} else {
				finish();
				b = true;
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_music);
		
		
		c = db.rawQuery("select " +
											"chinese, english, number, file_path "+ 
	     						          "from dialer join translation on " +
									          "original = title" ,null);

		// With no rows, none of the players, vibrator, digit buffer or key listeners are created.
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {				
				if (language.equals("chn")) {
					titleArray.add(GetSqlStr.getSqlName(c));
				} else {
					titleArray.add(GetSqlStr.getSqlNameEn(c, "english"));
				}
				numberArray.add(c.getString(c.getColumnIndex("number")));
				fileArray.add(c.getString(c.getColumnIndex("file_path")));
			}
			c.close();
			
			
			sb=new StringBuffer();
			// 创建振动媒体：每次enter进入时创建一次
			vib = (Vibrator)cxt.getSystemService(Service.VIBRATOR_SERVICE);						
			for (int i = 0; i < mMediaPlayers.length; i++) {
				mMediaPlayers[i] = MediaPlayer.create(this, rawIds[i] );
			}
			
			
			music = new MediaPlayer();		
			initMenu();
		}
	}

	
	private void initMenu() {
		setImg(R.id.img_pic, R.drawable.phone_music_bg, -1, 480, Conf.LINEAR_LAYOUT);
		
		TextView tv = setTxt(R.id.TVinfo, R.color.white, R.string.phone_info,
				R.drawable.phone_text_bg, 30, -1, 60, Conf.LINEAR_LAYOUT, false);
		setPadding(tv, 20, 0, 0, 0);
		
		IVName = new ImageView(this);
		IVName.setScaleType(ImageView.ScaleType.FIT_XY);
		
		getH = this.setSize.getH(120);
		getW = this.setSize.getW(getH, 120.0f, 120.0f);
		
		linearLayoutParams = 
			new LinearLayout.LayoutParams(getW,getH);
		
		IVName.setImageBitmap(bmCache.getBitmap(R.drawable.phone_number_icon, cxt));
		IVName.setLayoutParams(linearLayoutParams);
		
		// The four key rows share equally whatever is left of sh after setSize.getH(540).
		int h = (sh-this.setSize.getH(540))/4;
		
		ll1 = (LinearLayout)findViewById(R.id.ll1);
		ll1.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, h));
		ll2 = (LinearLayout)findViewById(R.id.ll2);
		ll2.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, h));
		ll3 = (LinearLayout)findViewById(R.id.ll3);
		ll3.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, h));
		ll4 = (LinearLayout)findViewById(R.id.ll4);
		ll4.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, h));
		
		
		for (int i = 0; i < ibs.length; i++) {
			ibs[i] = (ImageView) findViewById(IBIds[i]);
			// The index is stored as a string tag and parsed back on touch, so one listener serves
			// all twelve keys.
			ibs[i].setTag("" + i);
			ibs[i].setImageBitmap(bmCache.getBitmap(drawableIds[i], cxt));
			ibs[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ibs[i].setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						tag = Integer.valueOf(v.getTag().toString());
						
						if( TVName != null){
							IVName.setVisibility(View.VISIBLE);
							TVName.setVisibility(View.VISIBLE);
						}
						
						// The pattern alternates off and on durations in milliseconds, giving one
						// 40 ms buzz; -1 means no repeat.
						vib.vibrate( new long[]{ 0, 0, 0, 40 }, -1);

						mMediaPlayers[tag].start();
						setButtonAction(tag);
						setCallBG();
						
						ibs[tag].setColorFilter(getResources().getColor(R.color.green_33));
								
					} else if (event.getAction() == MotionEvent.ACTION_UP){
						// The same tag field set on ACTION_DOWN picks the key to un-tint;
						// returning true keeps the touch stream so ACTION_UP arrives here.
						ibs[tag].setColorFilter(null);
					}
					
					return true;
				}
			});

		}
	}


	private void initPhoneNumber() {
		// 初始化电话号码
		TVName = setTxt(R.id.txt_name, R.color.white, "",
				R.drawable.phone_number_bg, 35, 450, 130, Conf.LINEAR_LAYOUT, true);
		
		setPadding(TVName, 0, 0, 0, 0);
	}
	
	// 处理按键：拨号、删除和输入数字
	private void setButtonAction(int key){
		// The number display is created lazily on the first key press and shown at once.
		if (TVName == null) {
			initPhoneNumber();
			TVName.setVisibility(View.VISIBLE);
			IVName.setVisibility(View.VISIBLE);
		}
		if (sign) {
			TVName.setVisibility(View.VISIBLE);
			IVName.setVisibility(View.VISIBLE);
			sign = false;
		}
		
		if (key == 9) {
			// 验证电话号码，并播放music
			for (int k = 0; k < numberArray.size(); k++) {
				if (sb.toString().equals(numberArray.get(k))) {
					try {
						setPadding(TVName, -30, 0, 0, 0);
						
						System.out.println("路径：URI--"+GetFileUri.getFileinSD(fileArray.get(k)));
						System.out.println("路径设置："+Environment.getExternalStorageDirectory() + "/.belmerix/" + fileArray.get(k));
						// The placeholder or the recording still playing from an earlier call gives way to
						// the new one.
						if (music != null)
							music.release();
						music = MediaPlayer.create(getApplicationContext(), 
								Uri.parse("/data/data/"
										+ "ixmeria.museum.belmerix.net.cn"
										+ "/cache/" + fileArray.get(k)));
						// A recording missing from the cache or unplayable counts as no match.
						if (music == null)
							continue;
						
						music.setOnCompletionListener(this);
						music.start();
						TVName.setVisibility(View.VISIBLE);
						IVName.setVisibility(View.VISIBLE);
						TVName.setText(titleArray.get(k));	 
						ibs[11].setImageBitmap(bmCache.getBitmap(R.drawable.phone_end_2, cxt));
						signStart = true;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
			
			// A failed call shows the error text and clears the digits, so the next digit starts a
			// new number.
			if (!signStart) {
				if (music!= null && music.isPlaying()) {
					music.stop();
				}
				TVName.setText(getStr(R.string.phone_error));
				sb.setLength(0);
			}
			
		} else if (key == 11) {

			// After a recording is stopped the buffer is empty, so control then falls into the
			// else branch below, which hides the display and sets sign.
			if (signStart) {
				ibs[11].setImageBitmap(bmCache.getBitmap(R.drawable.phone_end, cxt));
				if (music!= null && music.isPlaying()) {
					music.stop();
				}
				signStart = false;
				sb.setLength(0);
				IVName.setVisibility(View.GONE);
				TVName.setVisibility(View.GONE);
				TVName.setText("");
				TVName.setGravity(Gravity.CENTER);
			}
			
			// Deletes one digit, for example "123" becomes "12"; a single remaining digit clears
			// and hides the display instead.
			if (sb.length() > 1) {
				sb.delete(sb.length() - 1, sb.length());
				TVName.setText(sb);
			} else {
				TVName.setText("");
				IVName.setVisibility(View.GONE);
				TVName.setVisibility(View.GONE);
				sb.setLength(0);
				sign = true;
			}			
		} else {
			// Digits are ignored while a recording has been started, until the end key resets
			// signStart.
			if (signStart) {
				return;
			}
					
			if (key == 10) {
				sb.append(0);
			} else {
				// Keys 0 to 8 append digits 1 to 9. Over ten digits the oldest is dropped, so
				// typing "12345678901" leaves "2345678901".
				sb.append(key+1);
			}
			if (sb.length() > 10) {
				sb.delete(0, 1);
			}
			TVName.setText(sb);
		}
	}
		
	
	private void setCallBG(){
		// The call icon is highlighted when the digits equal any stored number; with no stored
		// numbers the icon is left as it is.
		for (int i = 0; i < numberArray.size(); i++) {
			if (sb.toString().equals(numberArray.get(i)) && ! sb.toString().equals("")) {
				ibs[9].setImageBitmap(bmCache.getBitmap(R.drawable.phone_call_2, cxt));
				break;
			} else {
				ibs[9].setImageBitmap(bmCache.getBitmap(drawableIds[9], cxt));
			}
		}
	}

	private String getStr(int id){
		return cxt.getResources().getString(id);
	}

	public void onCompletion(MediaPlayer mp) {
		if (music != null) {
			// The recording is rewound but not restarted, so isPlaying is false afterwards and the
			// next back press leaves the screen.
			music.seekTo(0);
		}
	}
}
