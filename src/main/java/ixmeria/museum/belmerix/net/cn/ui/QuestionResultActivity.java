/*
 * Shows the quiz score. It counts the active questions (use=1) and the correct ones among them,
 * prints the result as right/total, colors the score against a fixed pass mark, and records in the
 * default preferences that the quiz was answered.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.R;

public class QuestionResultActivity extends UIActivity {
	ImageView btnChallenge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_result);
		
		setTxt(R.id.txt_title, R.color.white, R.string.question_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		
		
		init();
		
	}

	/**
	 * A new DbHelper is opened only when the base class left db null. Example: 17 right out of 20
	 * active questions gives "17/20" in green with the success message, while 15 of 20 gives red
	 * with the fail text.
	 */
	private void init() {
		if(db == null){
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}
		String sql = "select questionid from question where use=1";
		Cursor c = db.rawQuery(sql,null);
		String sqlRight = "select questionid from question where use=1 and right = 1 ";
		Cursor c2= db.rawQuery(sqlRight,null);
		int rightNumber = c2.getCount();
		int totalNumber = c.getCount();
		String result = rightNumber+"/"+totalNumber;
		TextView txtResult = (TextView) findViewById(R.id.result);
		TextView txtResultAlert = (TextView) findViewById(R.id.result_alert);
		txtResult.setText(result);
		
		if(rightNumber >= 16){
			txtResult.setTextColor(Color.GREEN);
			txtResultAlert.setText(getString(R.string.question_success));
		}else{
			txtResult.setTextColor(Color.RED);
			txtResultAlert.setText(getString(R.string.question_fail));
		}
		pre.edit().putBoolean("question_answered", true).commit();
		
	}
	

}
