/*
 * Shows the daily challenge entry screen and prepares its question set. On every start checkDate
 * resets the question table when the date has changed. If today's challenge is already flagged as
 * answered, the screen goes straight to QuestionTempActivity at the saved position. Otherwise it
 * waits for the challenge button, and when no question is marked use, saveUsed draws up to 30
 * random questions and numbers them. The question_answered and QuestionDate preferences carry this
 * state from one start to the next.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.net.belmerix.expo.db.MyDatabase;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.R;

import java.util.Calendar;

public class QuestionChallengeActivity extends UIActivity {

    Button btnChallenge;

    private String[] strs = new String[30];
    private final String[] indexs2 = new String[]{"reply1", "reply2", "reply3", "reply4", "reply5", "reply6", "reply7", "reply8", "reply", "question", "questionid"};
    private final String[] indexs = new String[]{"ch2", "ch3", "ch4", "ch5", "ch6", "ch7", "ch8", "ch9", "ch10", "ch1", "questionid"};
    String sql = "select question, type, questionid, reply1, reply2, reply3, reply4, reply5," +
            " reply6, reply7, reply8, reply, t1.chinese as ch1, t2.chinese as ch2, t3.chinese " +
            "as ch3, t4.chinese as ch4, t5.chinese as ch5, t6.chinese as ch6, t7.chinese as " +
            "ch7, t8.chinese as ch8, t9.chinese as ch9, t10.chinese as ch10 " +
            "from question " +
            "left join translation as t1 on t1.original = question " +
            " left join translation as t2 on t2.original = reply1 " +
            "left join translation as t3 on t3.original = reply2 " +
            "left join translation as t4 on t4.original = reply3 " +
            "left join translation as t5 on t5.original = reply4 " +
            "left join translation as t6 on t6.original = reply5 " +
            "left join translation as t7 on t7.original = reply6 " +
            "left join translation as t8 on t8.original = reply7 " +
            "left join translation as t9 on t9.original = reply8 " +
            "left join translation as t10 on t10.original = reply " +
            "where reply != ' '";

    @Override
    protected void onStart() {
        super.onStart();
        setTxt(R.id.txt_title, R.color.white, R.string.question_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
        checkDate();
        if (pre.getBoolean("question_answered", false)) {
            int count = pre.getInt("question_answered_postion", 0);
            Log.i(TAG, "count:" + count);
            Intent intent = new Intent(this, QuestionTempActivity.class);
            intent.putExtra("count", count);
            startActivity(intent);
            overridePendingTransition();
            finish();
        } else {
            btnChallenge = (Button) findViewById(R.id.challenge);
            btnChallenge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.i(TAG, "click ");

                    Intent intent = new Intent();
                    intent.setClass(QuestionChallengeActivity.this, QuestionTempActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition();

                    // The flag is set as the button launches the challenge, so later starts skip
                    // the button and resume at the saved position.
                    pre.edit().putBoolean("question_answered", true).commit();
                }
            });

            getQuestions(strs, sql, indexs, count);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_challenge);
    }

    /**
     * Builds "year,month,day" with month + 1, since Calendar months start at 0. A first run has no
     * saved date, so it always resets.
     */
    private void checkDate() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        String dateStr = year + "," + month + "," + day;
        String savedDate = pre.getString("QuestionDate", "");
        if (!(savedDate.equals(dateStr))) {
            restoreQuestions();
            pre.edit().putString("QuestionDate", dateStr).commit();
            pre.edit().putBoolean("question_answered", false).commit();
        }
    }

    private void restoreQuestions() {
    /* Runs once per day, when the saved date changes. */
        if (db == null) {
            // Opens a database here when none is set yet; getQuestions assigns db only later in
            // onStart.
            db = new DbHelper(getApplicationContext()).getWritableDatabase();
        }
        // Clearing use makes max(use) 0, so the next getQuestions draws a new random set.
        db.execSQL("update question set sequence=0,right=0,show=0,use=0,submit=0,success=0");
    }

    /**
     * Only max(use) is read; 0 means no set has been drawn since the last reset.
     */
    public void getQuestions(String[] strs, String sql, String[] indexs, int count) {
        db = MyDatabase.getInstance(getApplicationContext());

        Cursor cursor = db.rawQuery("select max(use) from question", null);
        cursor.moveToFirst();

        int maxUse = cursor.getInt(cursor.getColumnIndexOrThrow("max(use)"));
        cursor.close();

        if (maxUse == 0) {
            saveUsed();
        }

    }

    /**
     * Draws up to 30 random rows and numbers them 1..n in sequence and sequence2, with use = 1.
     */
    private void saveUsed() {
        String sql;
        String[] sqls;
        Cursor c;
        int rowIndex;
        ContentValues values;
        sql = "select * from question" + " Order  By  RANDOM()  Limit  " + 30;
        sqls = new String[30];
        c = db.rawQuery(sql, null);
        Log.i(TAG, sql);
        rowIndex = 0;
        while (c.moveToNext()) {
            rowIndex++;
            values = new ContentValues();
            values.put("use", 1);
            values.put("sequence", rowIndex);
            values.put("sequence2", rowIndex);
            // The first pick gets sequence and sequence2 1, the thirtieth 30: the challenge lists
            // by sequence2, and an answer writes its position into sequence.
            sql = "update question set use=1,sequence=" + rowIndex + ",sequence2=" + rowIndex + " where questionid=" + c.getString(c.getColumnIndex("questionid"));
            // The statements are collected and run only after the cursor is closed, so no row is
            // rewritten while the random query is still being read.
            sqls[rowIndex - 1] = sql;
            Log.i(TAG, sql);
        }
        c.close();

        for (String s : sqls) {
            // fewer than 30 questions leave empty slots
            if (s != null)
                db.execSQL(s);
        }
    }
}
