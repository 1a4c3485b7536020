/*
 * Loads the home layout on top of the shared UIActivity setup. Both init hooks are empty, so the
 * screen shows the layout exactly as inflated.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ixmeria.museum.belmerix.net.cn.R;

public class aActivity extends UIActivity {
	private ImageView img;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initParams();
		initUI();
	}

	private void initParams() {
		
	}

	private void initUI() {

	}
	/**
	 * Returns true, so it consumes every event it receives. On release or cancel it builds a fresh
	 * intent, clears any tint on img, and opens intentClass with the fade transition only when
	 * that class is non-null.
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				img=null;
				if(img!=null)
					img.setColorFilter(getResources().getColor(R.color.green_33));
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				intentClass = null;
				intent = new Intent();
				if(img != null)
				img.setColorFilter(null);
				if(intentClass != null){
					intent.setClass(cxt, intentClass);
					startActivity(intent);
					overridePendingTransition();
				}
			}
			return true;
		}
	};
	
}
