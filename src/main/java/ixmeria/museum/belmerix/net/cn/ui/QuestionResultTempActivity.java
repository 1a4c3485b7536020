/*
 * Shows a quiz summary listing, by sequence number, the active questions answered right, answered
 * wrong and left unanswered, then picks whether the gift panel or the success panel is visible.
 * onCreate must run init before showGiftView, because init is where db is ensured and showGiftView
 * queries it. The gift flag lives in this activity's private preferences (sp), while the answered
 * flags go to the shared default preferences (pre).
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.R;

public class QuestionResultTempActivity extends UIActivity {
	ImageView btnChallenge;
	Button btnGift;
	SharedPreferences sp;
	String rightList,wrongList,unansweredList;
	TextView txt1,txt2,txt3;
	private TextView txt4;
	boolean gotGift=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_result_temp);
		
		setTxt(R.id.txt_title, R.color.white, "互动问答统计结果", R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		txt4 = (TextView) findViewById(R.id.txt4);
		sp = getPreferences(MODE_PRIVATE);
		init();
		showGiftView();
	}
	
	private void showGiftView() {
		String sql = "select * from question where use=1 and right=1";
		Cursor c = db.rawQuery(sql,null);
		int rightNumber = c.getCount();
	
		gotGift = sp.getBoolean("gotGift", false);
		// The gift view is hidden once a gift was taken or when fewer than 16 active questions are
		// right. A taken gift also swaps the scrollable results for the success view.
		if(gotGift || rightNumber < 16 ){
			View view = findViewById(R.id.giftView);
			view.setVisibility(View.GONE);
		}
		if(gotGift){
			View scroll = findViewById(R.id.scroll);
			scroll.setVisibility(View.GONE);
			
			View viewSuccess = findViewById(R.id.successView);
			viewSuccess.setVisibility(View.VISIBLE);
		}
		
	}

	private void restoreQuestions() {
		sp.edit().putBoolean("gotGift", false).commit();
		if(db==null){
			db = new DbHelper(getApplicationContext()).getWritableDatabase();
		}
		// Clears every progress column on all rows, so no question stays active or answered after
		// a reset.
		String sql = "update question set sequence=0,right=0,show=0,use=0,submit=0,success=0";
		db.execSQL(sql);
		pre.edit().putBoolean("question_answered_all", false).commit();
		pre.edit().putBoolean("question_answered", false).commit();
		pre.edit().putInt("question_answered_postion", 0).commit();
	}
	
	private void init() {
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt3 = (TextView) findViewById(R.id.txt3);
		btnGift = (Button) findViewById(R.id.btnGift);
		if(db == null){
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}
		
		
		// Each query returns one aggregate row holding a comma-joined list of sequence values and
		// a count. The three queries differ only in their submit and right filters.
		String sql1 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=1 and right=1 order by sequence";
		rightList = getResultStr(sql1);
		String sql2 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=1 and right=0 order by sequence";
		wrongList = getResultStr(sql2);
		String sql3 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=0 and right=0 order by sequence";
		unansweredList = getResultStr(sql3);
		
		txt1.setText(rightList);
		txt2.setText(wrongList);
		txt3.setText(unansweredList);
		
		
		
		pre.edit().putBoolean("question_answered_all", true).commit();
		btnGift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	private String getResultStr(String sql) {
		Cursor c = db.rawQuery(sql,null);
		 
		// An aggregate with no GROUP BY yields one row even when nothing matches, so moveToFirst
		// succeeds, t1 is null and the count is 0. Example: sequences 2,5,9 with count 3 become
		// "2,5,9 (3道题)", and a count of 0 gives the fixed placeholder instead.
		c.moveToFirst();
		
		String sequences = c.getString(c.getColumnIndexOrThrow("t1"));
		int number = c.getInt(c.getColumnIndexOrThrow("count(*)"));
		String result = sequences;
		if(number != 0){
			result+= " ("+number+"道题)";
		}else{
			result = "无";
		}
		return result;
	}

}
