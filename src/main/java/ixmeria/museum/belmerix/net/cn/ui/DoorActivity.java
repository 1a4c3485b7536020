/*
 * Shows an entrance or exit screen, chosen by the "sign" extra. "right" gives the enter picture
 * and a right button; any other value gives the exit picture, a second text line, a left button
 * and a home button. The picture keeps pulsing because two scale animations hand over to each
 * other through this class's own animation listener. One touch listener serves both buttons: it
 * tints the pressed image on down, and on up or cancel it starts the next activity and finishes
 * this one, with the slide direction again taken from sign. initParams must run before initUI,
 * which reads sign.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

/**
 * 入场 出场
 */
public class DoorActivity extends UIActivity implements Animation.AnimationListener{

	private String sign;
	private Boolean onsite;
	
	private ImageView img_pic,img_btn,img_home;
	private Animation animation1,animation2;
	/**
	 * True when the next animation end should switch to the small-scale animation; onAnimationEnd
	 * flips it every time.
	 */
	private Boolean boolAnimation;

	/**
	 * 按钮点击
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Cleared first so that a touch on any other view leaves img null, and nothing
				// gets tinted or untinted.
				img = null;
				if(v == img_btn){
					img = img_btn;
				}else if(v == img_home){
					img = img_home;
				}
				if(img != null){
					img.setColorFilter(getResources().getColor(R.color.green_33));
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				intentClass = null;
				intent = new Intent();
				
				if(img != null){
					img.setColorFilter(null);
				}
				
				if(v == img_btn){
					// onsite comes from the launching intent and auto from preferences, and only
					// both true leads to the loading screen; for example, onsite true with auto
					// unset goes straight to NavigationActivity.
					if(onsite && pre.getBoolean("auto", false)){
						intentClass = NavigationLoadingActivity.class;
					}else{
						intentClass = NavigationActivity.class;
					}
				}else if(v == img_home){// 主页面
					
					// Resets the stored count to 0 before returning home.
					pre.edit().putInt("count", 0).commit();
					
					intent = new Intent();
					intent.setClass(cxt, HomeActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition();
				}
						
				if(intentClass != null){
					intent.setClass(cxt, intentClass);
					startActivity(intent);
					finish();
					// The entrance screen slides out to the left and the exit screen to the right,
					// matching the side its button sits on.
					if(sign.equals("right")){
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else{
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
				}
			}
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door);
		
		initParams();
		initUI();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat from a held back key. Only the exit screen
		// redirects to NavigationActivity, and the event still reaches super.onKeyDown afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(sign.equals("left")){
			intent = new Intent();
			intent.setClass(cxt, NavigationActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initParams(){
		
		intent = getIntent();
		sign = intent.getStringExtra("sign");
		onsite = intent.getBooleanExtra("onsite", false);
		
		// Starts true so that the end of the first animation1 run hands over to animation2.
		boolAnimation = true;
	}
	
	private void initUI(){
		
		animation1 = AnimationUtils.loadAnimation(this, R.anim.my_scale_action);
		animation1.setAnimationListener(this);
		animation2 = AnimationUtils.loadAnimation(this, R.anim.my_scale_small_action);
		animation2.setAnimationListener(this);
		
		setImg(R.id.img_frame, R.drawable.frame_down, -1, 20, Conf.LINEAR_LAYOUT);
		
		TextView txt_info2;
		if(sign.equals("right")){
			
			img_pic = setImg(R.id.img_pic, R.drawable.enter, -1, 359, Conf.LINEAR_LAYOUT);
			setTxt(R.id.txt_info, R.color.white, R.string.door_info,
					-1, 35,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,Conf.LINEAR_LAYOUT,true,
					0, 0, 0, 110);
			
			img_btn = setImg(R.id.img_right, R.drawable.right_btn,114,116,
					Conf.LINEAR_LAYOUT,0,0,10,10);
			img_btn.setVisibility(View.VISIBLE);
		}else{
			
			img_pic = setImg(R.id.img_pic, R.drawable.exit, -1, 359, Conf.LINEAR_LAYOUT);
			setTxt(R.id.txt_info, R.color.white, R.string.door_info2,
					-1, 35,LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,Conf.LINEAR_LAYOUT,true,0,0,0,0);
			txt_info2 = setTxt(R.id.txt_info2, R.color.white, R.string.door_info3,
					-1, 35,LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,Conf.LINEAR_LAYOUT,true,0,0,0,0);
			txt_info2.setVisibility(View.VISIBLE);
			
			img_home = setImg(R.id.img_home, R.drawable.menu_home, 136, 86,
					Conf.LINEAR_LAYOUT,0,60,0,0);
			img_home.setVisibility(View.VISIBLE);
			img_home.setOnTouchListener(onTouch);
			
			img_btn = setImg(R.id.img_left, R.drawable.left_btn, 114,116,
					Conf.LINEAR_LAYOUT,10,0,0,10);
			img_btn.setVisibility(View.VISIBLE);
			
		}
		
		// Only animation1 is attached here; every later run is started from onAnimationEnd.
		img_pic.setAnimation(animation1);
		
		img_btn.setOnTouchListener(onTouch);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The two animations alternate: animation1 ends with the flag true, so animation2 starts
		// and the flag goes false; when that ends, animation1 runs again and the flag returns to
		// true, so the picture keeps pulsing.
		if(boolAnimation){
			img_pic.setAnimation(animation2);
			animation2.start();
			boolAnimation = false;
		}else{
			img_pic.setAnimation(animation1);
			animation1.start();
			boolAnimation = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

}
