/*
 * Shows the result page of the treasure-hunt quiz and handles the gift claim. onCreate runs init
 * before showGiftView, because init opens the database when none is open yet and showGiftView then
 * queries it. init fills the three text views from the question table. The state shared across
 * openings is the activity-private preference "treasure_find_all": the gift button writes it and
 * showGiftView reads it, so once the gift is claimed, later openings hide the scroll view and show
 * the success view instead.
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
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;

public class ARGameResultTempActivity extends UIActivity {

	TextView txt1, txt2, txt3;
	String rightList, wrongList, unansweredList;
	Button btnGift;
	ImageView btnChallenge;
	SharedPreferences sp;
	boolean gotGift = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_result_temp);
		
		setTxt(R.id.txt_title, R.color.white, "寻宝游戏",
				R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);

		sp = getPreferences(MODE_PRIVATE);
		init();
		showGiftView();
	}

	private void showGiftView() {
		String sql = "select * from question where use=1 and right=1";
		Cursor c = db.rawQuery(sql, null);
		c.getCount();
		// False when the key was never written; only the gift button's click handler in init sets
		// it to true.
		gotGift = sp.getBoolean("treasure_find_all", false);
		if (gotGift) { // had got the gift, no need to show the checkbox
			View scroll = findViewById(R.id.scroll);
			scroll.setVisibility(View.GONE);
			View viewSuccess = findViewById(R.id.successView);
			viewSuccess.setVisibility(View.VISIBLE);
		} else { // not got the gift yet, need to show the check box
			View viewSuccess = findViewById(R.id.successView);
			viewSuccess.setVisibility(View.GONE);
		}
	}

	private void init() {
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt3 = (TextView) findViewById(R.id.txt3);
		btnGift = (Button)findViewById(R.id.btnGift);

		// 如果db没有打开，则先打开数据库
		if (db == null) {
			DbHelper helper = new DbHelper(cxt);
			db = helper.getWritableDatabase();
		}

		// 组装第一个字符串
		String sql1 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=1 and right=1 order by sequence";
		// The three queries differ only in the submit and right flags: submit=1 with right=1 gives
		// the correct answers, submit=1 with right=0 the wrong ones, and submit=0 with right=0 the
		// unanswered ones.
		rightList = getResultStr(sql1);

		// 组装第二个字符串
		String sql2 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=1 and right=0 order by sequence";
		wrongList = getResultStr(sql2);

		// 组装第三个字符串
		String sql3 = "SELECT group_concat(sequence) as t1, count(*) FROM (select * from question order by sequence) where use=1 and submit=0 and right=0 order by sequence";
		unansweredList = getResultStr(sql3);

		// 设置显示信息
		txt1.setText(rightList);
		txt2.setText(wrongList);
		txt3.setText(unansweredList);
		
		btnGift.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyDialog.dialogGift(ARGameResultTempActivity.this, "点击确认领到奖品", 0).show();
				// Disabling the button and saving the flag at once means the button takes no
				// second tap, and the next opening goes straight to the success view.
				btnGift.setEnabled(false);
				btnGift.setBackgroundResource(R.drawable.btn_pressed);
				sp.edit().putBoolean("treasure_find_all", true).commit();
			}
		});
	}

	/**
	 * An aggregate query without GROUP BY returns exactly one row, so moveToFirst always lands on
	 * a row. With no matches, group_concat is NULL and the count is 0, which gives "无". A
	 * concatenation of 1,3,5 with count 3 gives "1,3,5 (3道题)".
	 */
	private String getResultStr(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String sequences = c.getString(c.getColumnIndexOrThrow("t1"));
		int number = c.getInt(c.getColumnIndexOrThrow("count(*)"));
		String result;
		if (number != 0) {
			result = sequences + " (" + number + "道题)";
		} else {
			result = "无";
		}
		return result;
	}
}
