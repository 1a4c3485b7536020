/*
 * Collects a name, a phone number and advice text, and hands them, joined into one string, to an
 * upload dialog. initUI lays out three rows whose layouts, labels and inputs sit in parallel
 * arrays indexed 0 for name, 1 for phone and 2 for advice, and each view is looked up through the
 * id array at the same index. It also fills the phone box with the device's line number. The
 * submit listener reads the three boxes only when tapped, so every edit up to that moment is
 * included.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;

/**
 * 答复意见
 */
public class FeedbackActivity extends UIActivity{
	private EditText[] ets = new EditText[3];
	private int[] etsId = new int[]{R.id.etName,R.id.etPhone,R.id.etAdvice};
	private TextView[] tvs = new TextView[3]; 
	private int[] tvsId = new int[]{R.id.tvName,R.id.tvPhone,R.id.tvAdvice};
	private LinearLayout[] lls = new LinearLayout[3];
	private int[] llsId = new int[]{R.id.llName,R.id.llPhone,R.id.llAdvice};
	
	private Button btn;

	private String created,message;
	private StringBuffer sb;
	
	private LinearLayout.LayoutParams linearLayoutParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		initUI();
	}
	
	private void initUI(){
		
		setTxt(R.id.txt_title,R.color.white,R.string.feedback_title,R.drawable.title_bg,35,
				LinearLayout.LayoutParams.MATCH_PARENT, 70, Conf.LINEAR_LAYOUT, true);
		
		int i;
		// 线性布局
		for(i=0; i<lls.length; i++){
			lls[i] = (LinearLayout) findViewById(llsId[i]);
			// Every row is 420 wide; the first row gets a top margin of getH(100) and the others
			// getH(30).
			linearLayoutParams = setParams.setLLLPs(420, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(i == 0){
				linearLayoutParams.setMargins(0, setSize.getH(100), 0, 0);
			}else{
				linearLayoutParams.setMargins(0, setSize.getH(30), 0, 0);
			}
			lls[i].setLayoutParams(linearLayoutParams);
		}
		
		// 文本
		for(i=0; i<tvs.length; i++){
			tvs[i] = (TextView) findViewById(tvsId[i]);
			tvs[i].setTextSize(DisplayUtil.px2sp(cxt, 30));
		}
		
		//获取本机号码
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string; setText then leaves the phone box
		// empty for the user to fill in.
		String tel = tm.getLine1Number();
		
		// 输入框
		for(i=0; i<ets.length; i++){
			ets[i] = (EditText) findViewById(etsId[i]);
			ets[i].setTextSize(DisplayUtil.px2sp(cxt, 30));
			ets[i].setTextColor(cxt.getResources().getColor(R.color.black));
			// The advice box at index 2 is sized 420x270, while the name and phone boxes are
			// 310x60.
			if(i == 2){
				// 反馈意见
				linearLayoutParams = setParams.setLLLPs(420, 270);
			}else{
				linearLayoutParams = setParams.setLLLPs(310, 60);
			}
			ets[i].setBackgroundResource(R.drawable.edit_bg_selector);
			ets[i].setLayoutParams(linearLayoutParams);
		}
		
		// 电话
		ets[1].setText(tel);
		
		// 提交
		btn = setBtn(R.id.ok, R.string.put_in, R.color.white, R.drawable.btn_selector, 30, 140, 79, Conf.LINEAR_LAYOUT);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Keeps the first 10 digits of the millisecond clock, which is whole seconds for
				// 13-digit values; for example, 1700000000123 becomes 1700000000.
				created = String.valueOf(System.currentTimeMillis()).substring(0, 10);
				sb = new StringBuffer();
				String name = ets[0].getText().toString();
				String phone = ets[1].getText().toString();
				String info = ets[2].getText().toString();
				// Fields are joined with '#', but phone and advice are added only if the buffer
				// already holds something, so a blank name yields an empty message. For example,
				// name "A", a blank phone and advice "ok" give "A#ok", while a blank name gives
				// "".
				if(!name.trim().equals("")){
					sb.append(name);
				}
				if(sb.length()>0 && !phone.trim().equals("")){
					sb.append("#"+phone);
				}
				if(sb.length()>0 && !info.trim().equals("")){
					sb.append("#"+info);
				}
				
				
				message = sb.toString();

				MyDialog.uploadDialog(cxt,db,0,message,created,pre).show();
				
			}
		});
	}

}
