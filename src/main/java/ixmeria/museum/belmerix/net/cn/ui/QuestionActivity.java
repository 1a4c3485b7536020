/*
 * Runs a quiz that shows one question per screen. Each instance loads the row at position count
 * from the question table, joined to translation for every text, shows one button per option, and
 * on a tap marks the choice, writes right2 and uploads the reply in a background task. The scale
 * animation played after a tap ends by starting MyThread, which waits 500 ms and then sends
 * message 1 to mHandler on the main thread. The handler either relaunches this activity with the
 * next count and the running sumRight in the intent, or, after the last row, writes the per-place
 * success and round counter and shows the score. strs holds the current row and is shared by the
 * click handler, the upload and the local fallback store.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.net.belmerix.museum.ixmeria.util.Bean_place;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends UIActivity implements Animation.AnimationListener {
    private final String TAG = "QuestionActivity";
    /**
     * Sized in onCreate to the number of options shown and filled in initUI; index j matches
     * strs[j], idArray[j] and replys[j].
     */
    private Button[] btns;
    private TextView txt_count, title, question, txt_prompt;
    private ScrollView scroll;
    Handler mHandler;
    private Thread thread;
    private MyThread myThread;
    /**
     * count is the zero-based position of the current row in the ordered query, sum the number of
     * rows, and sumRight the right answers so far; an id above 0 narrows the query to that place.
     */
    private int rightIndex, count, sum, countPlay, id, sumRight;
    private LinearLayout.LayoutParams layoutParams;
    private String sql;
    private String questionText;
    private String where;
    private Animation scale;
    private Animation shake;
    private String reply;
    private String right;
    private MediaPlayer rightPlayer, errorPlayer;
    /**
     * Parallel to replys: position i is the button labelled replys[i] that shows the option in
     * strs[i].
     */
    private int[] idArray = new int[]{R.id.A, R.id.B, R.id.C, R.id.D, R.id.E, R.id.F, R.id.G, R.id.H};
    private String[] replys = new String[]{"A", "B", "C", "D", "E", "F", "G", "H"};
    private String created;
    private String correct;
    /**
     * Holds the current row after getInfo: 0–7 are options A–H, 8 is the answer, 9 the question
     * text and 10 the questionid.
     */
    private String[] strs = new String[11];
    /**
     * Rows with no sequence sort last, since sequence IS NULL is 0 for set rows and 1 for unset
     * ones. Ties fall back to questionid, so position count names the same row in every instance
     * and in the handler.
     */
    private String order = " ORDER BY sequence IS NULL, sequence, questionid";
    /**
     * Original columns, parallel to indexs; getInfo reads entry i here when the translated column
     * indexs[i] is null or blank.
     */
    private String[] indexs2 = new String[]{"reply1", "reply2", "reply3", "reply4", "reply5", "reply6", "reply7", "reply8", "reply", "question", "questionid"};
    /**
     * Translated columns from the joins: ch2–ch9 for reply1–reply8, ch10 for reply and ch1 for
     * question. The last entry reads questionid directly.
     */
    private String[] indexs = new String[]{"ch2", "ch3", "ch4", "ch5", "ch6", "ch7", "ch8", "ch9", "ch10", "ch1", "questionid"};
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button becomes unclickable on the first tap, so a second tap cannot add to
            // sumRight again or start another upload.
            for (int j = 0; j < btns.length; j++) {
                btns[j].setClickable(false);
                if (v == btns[j]) {
                    // Both texts come from getInfo with the same translation fallback and are
                    // compared after trimming.
                    if (right.trim().equals(strs[j].trim())) {
                        correct = "1";
                        rightPlayer.start();
                        btns[j].setBackgroundResource(R.drawable.question_green_btn);
                        btns[j].startAnimation(scale);
                        sumRight++;
                        ContentValues cv = new ContentValues();
                        cv.put("right2", 1);
                        pre.edit().putInt("question_answered_postion_placeid", count).commit();
                        // right2 = 1 marks this question as answered correctly; at the end the
                        // handler counts these rows for the place to get the score.
                        db.update("question", cv, "questionid=?", new String[]{strs[10] + ""});
                    } else {
                        correct = "0";
                        // MediaPlayer.create returns null when the sound cannot be prepared, so
                        // the error sound is played only when the player exists.
                        if (errorPlayer != null) {
                            errorPlayer.start();
                        }
                        btns[j].setBackgroundResource(R.drawable.question_red_btn);
                        btns[j].startAnimation(shake);
                        // rightIndex is the button whose text matched the correct answer in initUI. It
                        // is shown green alongside the wrong pick.
                        btns[rightIndex].setBackgroundResource(R.drawable.question_green_btn);
                        btns[rightIndex].startAnimation(scale);
                        ContentValues cv = new ContentValues();
                        cv.put("right2", 0);
                        db.update("question", cv, "questionid=?", new String[]{strs[10] + ""});
                    }
                    // Kept for the JSON built in setJson and for the local copy stored in
                    // onPostExecute.
                    reply = strs[j];
                }
            }
            // setJson runs off the main thread, and its result string comes back to onPostExecute
            // on the main thread.
            BelmerixAsyncTask task = new BelmerixAsyncTask();
            task.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        // The flag defaults to true and addsqlline sets it false after the ALTER TABLE, so the
        // column is added only while the flag is unset or true.
        if(pre.getBoolean("addsqlline",true))
            addsqlline();
        setTxt(R.id.txt_title, R.color.white, R.string.question_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
        // Created on the main thread, so the message from MyThread is handled there and may update
        // views and start activities.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The query runs again so that the row count reflects any question deleted
                        // in onCreate.
                        Cursor c = db.rawQuery(sql + order, null);
                        // count is advanced before the compare. With 5 rows, finishing position 4
                        // makes count 5 and ends the quiz, while position 3 makes it 4 and
                        // relaunches for the fifth row.
                        if (c.getCount() == ++count) {
                            Cursor c2 = db.rawQuery("select questionid from question where right2 = 1 and placeid = " + id, null);
                            // The final score is recounted from right2 for the place instead of
                            // taken from the running total.
                            sumRight = c2.getCount();
                            c2.close();
                            if (id > 0)
                                pre.edit().putString("count_" + id, "0").commit();
                            Cursor c3 = db.rawQuery("select count from question where placeid = " + id, null);
                            // The stored "count" column, a per-place round counter.
                            int roundCount = 0;
                            if (c3.getCount() > 0) {
                                c3.moveToFirst();
                                roundCount = Integer.valueOf(c3.getString(c3.getColumnIndex("count")));
                            }
                            c3.close();
                            ContentValues cv = new ContentValues();
                            // success is written only outside round 2, for at least five rows and
                            // more than half right by integer division. 10 rows need 6 right (10/2
                            // = 5 < 6); 9 rows need 5 (9/2 = 4 < 5).
                            if (roundCount != 2 && c.getCount() / 2 < sumRight && c.getCount() >= 5) {
                                cv.put("success", sumRight);
                            }
                            // The round counter goes 0 → 1 → 2 and then stays at 2, so from then
                            // on the success check above is skipped.
                            if (roundCount == 0)
                                cv.put("count", "1");
                            else
                                cv.put("count", "2");
                            // Every row of the place gets the same success and count values.
                            db.update("question", cv, "placeid=?", new String[]{id + ""});

                            // An id of -1 opens the result screen and closes this one; any other
                            // id shows the score in a dialog on this screen.
                            if (id == -1) {
                                intent = intent.setClass(cxt, QuestionResultActivity.class);
                                cxt.startActivity(intent);
                                finish();
                            } else {
                                MyDialog.dialogSimple(cxt,
                                        "互动问答结果：",
                                        getString(R.string.sum) + c.getCount() + getString(R.string.subject) + "," + getString(R.string.right) + sumRight + getString(R.string.subject) + ".", true, false, null)
                                        .show();
                            }
                        } else {
                            // The next instance reads these extras in onCreate; count already
                            // names the next position.
                            intent.putExtra("count", count);
                            intent.putExtra("sum", sumRight);
                            intent = intent.setClass(cxt, QuestionActivity.class);
                            cxt.startActivity(intent);
                            finish();
                            // The players are released after finish(), and the next instance
                            // creates its own.
                            rightPlayer.release();
                            rightPlayer = null;
                            errorPlayer.release();
                            errorPlayer = null;
                            overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                        c.close();
                        break;
                }
            }
        };
        // Position and score come from the intent, so a first launch without extras starts at row
        // 0 with no right answers.
        intent = getIntent();
        count = intent.getIntExtra("count", 0);

        int answeredPosition = Bean_place.question_answered_postion_placeid;
        // The place comes from Bean_place.place_id, not from the intent.
        id = Bean_place.place_id;

        sumRight = intent.getIntExtra("sum", 0);
        System.out.println(answeredPosition + "收到的ID是" + id);
        if (id > 0) {
            // The current position is saved per place under count_<id>, and the handler resets it
            // to "0" after the last row.
            pre.edit().putString("count_" + id, count + "").commit();
            where = " and placeid = " + id;
        } else
            where = "";
        rightPlayer = MediaPlayer.create(this, R.raw.right);
        errorPlayer = MediaPlayer.create(this, R.raw.error);
        // Each text column is left-joined to translation by its original value, so an untranslated
        // text gives a null chN column. Rows whose reply is a single space are left out.
        sql = "select question, type, questionid, reply1, reply2, reply3, reply4, reply5," +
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
                "where reply != ' '" + where;
        // Fills strs from the row at position count and sets sum to the number of rows; it also
        // opens the cursor c that every exit below closes.
        getInfo(strs, sql, indexs, count);
        // With no rows, initUI is skipped and no answer buttons are set up.
        if (sum > 0) {
            right = strs[8];
            questionText = (count + 1) + "." + strs[9];
            // The button count follows the first blank option checked. A blank option C gives 2
            // buttons and hides C and D. A blank option D gives 3, a blank option E gives 4.
            if (strs[2].trim().equals("")) {
                btns = new Button[2];
                ((Button) findViewById(
                        idArray[2])).setVisibility(View.GONE);
                ((Button) findViewById(
                        idArray[3])).setVisibility(View.GONE);
            } else if (strs[3].trim().equals(""))
                btns = new Button[3];
            else if (strs[4].trim().equals(""))
                btns = new Button[4];
            else if (strs[5].trim().equals(""))
                btns = new Button[5];
            else if (strs[6].trim().equals(""))
                btns = new Button[6];
            else if (strs[7].trim().equals(""))
                btns = new Button[7];
            else
                btns = new Button[8];
            // A blank option among the shown buttons deletes the question. The next row then moves
            // into the same position, so the relaunch keeps the same count. After the last row
            // nothing moves in: the handler counts this position again and ends the quiz.
            for (int i = 0; i < btns.length; i++) {
                if (strs[i].trim().equals("")) {
                    db.delete("question", "questionid = ?", new String[]{strs[10] + ""});
                    // Example: with 5 rows and count 4, count becomes 3. After the delete 4 rows
                    // remain, and the handler's ++count gives 4, which ends the quiz.
                    if (count == sum - 1) {
                        count--;
                        mHandler.sendEmptyMessage(1);
                        c.close();
                        return;
                    }
                    intent.putExtra("count", count);
                    intent.putExtra("sum", sumRight);
                    intent = intent.setClass(cxt, QuestionActivity.class);
                    cxt.startActivity(intent);
                    finish();
                    if (rightPlayer != null) {
                        rightPlayer.release();
                        rightPlayer = null;
                        errorPlayer.release();
                        errorPlayer = null;
                    }
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    c.close();
                    return;
                }
            }
            initUI();
        }
        c.close();
    }
    /**
     * Adds the right2 column. The caller's preference flag keeps it from running again, since a
     * second ALTER TABLE adding the same column fails in SQLite.
     */
    private void addsqlline() {
        String sql =  "alter table question add right2 BOOLEAN";
        db.execSQL(sql);
        pre.edit().putBoolean("addsqlline",false).commit();
    }
    /**
     * Binds the views, labels one button per option as "A. text" and sets rightIndex. It must run
     * after onCreate has sized btns and getInfo has filled strs.
     */
    private void initUI() {
        txt_count = (TextView) findViewById(R.id.txt_count);
        txt_count.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.WRAP_CONTENT, 67));
        txt_count.setGravity(Gravity.CENTER);
        // Shows the one-based position over the total, e.g. 3/10 for count 2 of 10 rows.
        txt_count.setText((count + 1) + "/" + sum);
        txt_count.setTextSize(DisplayUtil.px2sp(cxt, 33));
        txt_count.setTextColor(Color.WHITE);
        txt_prompt = (TextView) findViewById(R.id.txt_prompt);
        txt_prompt.setTextSize(DisplayUtil.px2sp(cxt, 30));
        txt_prompt.setTextColor(Color.WHITE);
        String sql = "select success from question where success == 1 and placeid = " + id;
        Log.i(TAG, sql);
        // A stored non-zero success for the place is shown as the earlier score. Otherwise the
        // number of rows with success = 1 is shown, and if there are none no prompt text is set.
        Cursor c = db.rawQuery("select success from question where success != 0 and placeid = "
                + id, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            txt_prompt.setText("共" + sum + "题答对" + c.getString(c.getColumnIndex("success")) + "题");
        } else {
            Cursor c2 = db.rawQuery("select placeid from question where placeid = "
                    + id + " and success = 1", null);
            if (c2.getCount() > 0) {
                txt_prompt.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                txt_prompt.setGravity(Gravity.CENTER);
                txt_prompt.setText("共" + sum + "题答对" + c2.getCount() + "题.");
            }
            c2.close();
        }
        c.close();

        scroll = (ScrollView) findViewById(R.id.scroll);
        layoutParams = setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = setSize.getH(20);
        layoutParams.bottomMargin = setSize.getH(45);
        scroll.setLayoutParams(layoutParams);
        question = (TextView) findViewById(R.id.question);
        setPadding(question, 20, 20, 15, 25);
        question.setText(questionText);
        question.setTextSize(DisplayUtil.px2sp(cxt, 30));
        layoutParams = new LinearLayout.LayoutParams(setSize.getW(450), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(setSize.getW(10), 0, setSize.getW(10), setSize.getH(25));
        // Only the first btns.length buttons are bound; the rest keep the visibility given by the
        // layout or by the blank-option branch in onCreate.
        for (int i = 0; i < btns.length; i++) {
            btns[i] = (Button) findViewById(idArray[i]);
            btns[i].setVisibility(View.VISIBLE);
            btns[i].setGravity(Gravity.CENTER_VERTICAL);
            btns[i].setBackgroundResource(R.drawable.question_black_btn);
            btns[i].setLayoutParams(layoutParams);
            btns[i].setClickable(true);
            btns[i].setText(replys[i] + ". " + strs[i]);
            btns[i].setOnClickListener(btnClick);
            btns[i].setTextColor(getResources().getColor(R.color.white));
            btns[i].setTextSize(DisplayUtil.px2sp(cxt, 27));
        }
        shake = AnimationUtils.loadAnimation(cxt, R.anim.shake);
        scale = AnimationUtils.loadAnimation(cxt, R.anim.wave_scale);
        // Only scale has this listener, so a shake alone does not advance. A wrong pick still
        // advances because the right button is scaled as well.
        scale.setAnimationListener(this);
        // Index of the option that equals the answer. If none match, rightIndex keeps its earlier
        // value, which is 0 on a new instance.
        if (right.trim().equals(strs[0].trim())) {
            rightIndex = 0;
        } else if (right.trim().equals(strs[1].trim())) {
            rightIndex = 1;
        } else if (right.trim().equals(strs[2].trim())) {
            rightIndex = 2;
        } else if (right.trim().equals(strs[3].trim())) {
            rightIndex = 3;
        } else if (right.trim().equals(strs[4].trim())) {
            rightIndex = 4;
        } else if (right.trim().equals(strs[5].trim())) {
            rightIndex = 5;
        } else if (right.trim().equals(strs[6].trim())) {
            rightIndex = 6;
        } else if (right.trim().equals(strs[7].trim())) {
            rightIndex = 7;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        myThread = new MyThread();
        thread = new Thread(myThread);
        thread.start();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Sleeps 500 ms off the main thread, then sends message 1 to mHandler. An interrupt skips the
     * message, so the screen does not advance.
     */
    class MyThread implements Runnable {
        public void run() {
            try {
                Thread.sleep(500);
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-element JSON array for the current answer and posts it to the API path under
     * the stored server base with the stored token, returning the client's result string. It runs
     * in doInBackground.
     */
    private String setJson() {
        // Keeps the first ten digits of the millisecond clock, which are the whole seconds while
        // that clock has 13 digits.
        created = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            obj.put("questionid", strs[10]);
            obj.put("created", created);
            obj.put("reply", reply);
            obj.put("correct", correct);
            System.out.println("id=" + strs[10] + ",created=" + created + ",reply=" + reply + ",correct=" + correct);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(obj);
        String urlServer = pre.getString("server", "") + "/tess/api/ips.php";
        String token = pre.getString("token", "");
        return new MyHttpClient().uploadStatue(urlServer, jsonArray, token, "submitreply");
    }

    /**
     * Uploads the current answer. A result other than "0" keeps the answer in upload_question.
     */
    private final class BelmerixAsyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // "0" counts as a successful upload; any other result stores the reply locally.
            if (result.equals("0"))
                System.out.println("uploadQuestion>>>>>>>>>>>>Success !");
            else {
                ContentValues cv = new ContentValues();
                cv.put("questionid", strs[10]);
                cv.put("created", created);
                cv.put("reply", reply);
                cv.put("correct", correct);
                // A reply already kept for this question is updated; any other is inserted.
                Cursor c = db.rawQuery("select * from upload_question where questionid = ?", new String[]{strs[10]});
                if (c.getCount() > 0)
                    db.update("upload_question", cv, "questionid=?", new String[]{strs[10] + ""});
                else
                    db.insert("upload_question", "", cv);
                c.close();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Object doInBackground(Object... params) {
            return setJson();
        }
    }

    /**
     * Runs the ordered query into the inherited cursor c, which callers close, and stores its row
     * count in sum.
     */
    public void getInfo(String[] strs, String sql, String[] indexs, int count) {
        c = db.rawQuery(sql + order, null);
        sum = c.getCount();
        // When the place id equals the row count, count_play_<id> alternates: "1" becomes "2", and
        // any other value becomes "1".
        if (id == sum) {
            if (pre.getString("count_play_" + id, "0").equals("1"))
                pre.edit().putString("count_play_" + id, "2").commit();
            else
                pre.edit().putString("count_play_" + id, "1").commit();
        }
        if (sum > 0) {
            // count must be below sum so that this position holds a row.
            c.moveToPosition(count);
            for (int i = 0; i < strs.length; i++) {
                // A missing or blank translation falls back to the original column; a missing
                // original gives an empty entry.
                String str = c.getString(c.getColumnIndex(indexs[i]));
                if (str == null || str.trim().equals(""))
                    str = c.getString(c.getColumnIndex(indexs2[i]));
                strs[i] = str == null ? "" : str;
            }
        }
    }

}
