/*
 * Builds a vertical survey panel in code. Each addOneChoice call appends a title line and four
 * labelled check boxes that rate satisfaction from best to worst. The inner listener writes the
 * 1-based position of the ticked box into the public result field, and the fields cb1 to cb4
 * always refer to the boxes made by the most recent call.
 */
package cn.net.belmerix.museum.ixmeria.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.belmerix.museum.ixmeria.util.DensityUtil;

public class SurveyChoiceLayout extends LinearLayout{
	private final String TAG = "SurveyChoiceLayout";
	Context context;
	DisplayMetrics dm;
	CheckBox cb1,cb2,cb3,cb4;
	/**
	 * Stays 0 until a box is ticked, then holds 1 for the first label through 4 for the last.
	 * Unticking a box never sets it back to 0.
	 */
	public int result=0;
	public SurveyChoiceLayout(Context context) {
		super(context);
		this.context = context;
		dm  = context.getResources().getDisplayMetrics();
		this.setOrientation(VERTICAL);
	}

	public void addOneChoice(String title){
		TextView textTitle = new TextView(context);
		textTitle.setText(title);
		textTitle.setTextSize(DensityUtil.sp2px(20, TypedValue.COMPLEX_UNIT_DIP));
		this.addView(textTitle);		
		
		LinearLayout layout1 = new LinearLayout(context);		
		LinearLayout layout2 = new LinearLayout(context);
		cb1=new CheckBox(context);
		cb2=new CheckBox(context);
		cb3=new CheckBox(context);
		cb4=new CheckBox(context);
		cb1.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb2.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb3.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb4.setOnCheckedChangeListener(new OnMyCheckedListener());
		
		
		TextView tv1 = new TextView(context);
		TextView tv2 = new TextView(context);
		TextView tv3 = new TextView(context);
		TextView tv4 = new TextView(context);
		tv1.setText("非常满意");
		tv2.setText("满意");
		tv3.setText("一般");
		tv4.setText("不满意");
		tv1.setTextSize(DensityUtil.sp2px(20, TypedValue.COMPLEX_UNIT_DIP));
		tv2.setTextSize(DensityUtil.sp2px(20, TypedValue.COMPLEX_UNIT_DIP));
		tv3.setTextSize(DensityUtil.sp2px(20, TypedValue.COMPLEX_UNIT_DIP));
		tv4.setTextSize(DensityUtil.sp2px(20, TypedValue.COMPLEX_UNIT_DIP));
		
		Log.i(TAG,"screen width:"+dm.widthPixels);
		// Widths are fixed pixel fractions of the screen. On a 1080-pixel-wide display the first
		// label is 270 px wide and the other three are 360 px each.
		tv1.setWidth(dm.widthPixels/4);
		tv2.setWidth(dm.widthPixels/3);
		tv3.setWidth(dm.widthPixels/3);
		tv4.setWidth(dm.widthPixels/3);
		
		LinearLayout rt1 = new LinearLayout(context);
		LinearLayout rt2 = new LinearLayout(context);
		LinearLayout rt3 = new LinearLayout(context);
		LinearLayout rt4 = new LinearLayout(context);
				
		this.addView(layout1);
		this.addView(layout2);
		
		layout1.addView(rt1);
		layout1.addView(rt2);
		layout2.addView(rt3);
		layout2.addView(rt4);
		
		rt1.addView(cb1);
		rt1.addView(tv1);
		rt2.addView(cb2);
		rt2.addView(tv2);
		rt3.addView(cb3);
		rt3.addView(tv3);
		rt3.addView(cb4);
		rt3.addView(tv4);
		
	}
	
	// keeps only one of the four boxes checked and stores its number in result
	class OnMyCheckedListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unticking a box also fires this listener with isChecked false, so the four
			// setChecked(false) calls below fall through here without touching result.
			if(isChecked){
				cb1.setChecked(false);
				cb2.setChecked(false);
				cb3.setChecked(false);
				cb4.setChecked(false);
				// The clearing above also unticks the box the user just chose, so it has to be
				// ticked again here before result is set from it.
				buttonView.setChecked(true);
				if(buttonView==cb1) result=1;
				if(buttonView==cb2) result=2;
				if(buttonView==cb3) result=3;
				if(buttonView==cb4) result=4;
				Log.i(TAG,"result:"+result );
			}
			
		}
		
	}
}
