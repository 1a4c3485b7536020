/*
 * Runs one step of a quiz. Each instance shows the question at position count of a drawn set, and
 * moving to another question finishes the activity and restarts it with new count and sum extras.
 * Questions come from a SQLite question table left-joined to translation, so a translated text
 * replaces the original when one is present. getInfo copies one row into strs, which grading,
 * uploading and the state queries all read. An option click grades the answer, writes right and
 * show to the row and starts an upload whose failure is kept in upload_question; commit, Next and
 * the submit dialog set submit to 1. onCreate must load strs and build btns before onStart's
 * restoreBtnsState reloads the stored choice.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DbHelper;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of the scale animation loaded in initUI; the three listener
 * callbacks do nothing.
 */
public class QuestionTempActivity extends UIActivity implements
		Animation.AnimationListener {
	private Button submit;//答案的提交按钮
	/**
	 * right holds the correct reply text copied from strs[8], and questionText holds the question
	 * prefixed with its 1-based number.
	 */
	private String right, questionText;
	/**
	 * Sized in onCreate from how many option slots are non-blank, and filled with the layout's
	 * buttons in initUI.
	 */
	private Button[] btns;
	/**
	 * Index i maps an option slot to its button id, its letter in replys and its text in strs[i].
	 */
	private int[] idArray = { R.id.A, R.id.B, R.id.C, R.id.D, R.id.E, R.id.F,
			R.id.G, R.id.H };
	/**
	 * getInfo fills only slots 0 to 10: 0 to 7 are the option texts, 8 is the correct reply, 9 is
	 * the question and 10 is questionid. For example, indexs[0] is "ch2", the translation joined
	 * on reply1, so it lands in strs[0].
	 */
	private String[] replys = { "A", "B", "C", "D", "E", "F", "G", "H" }, strs = new String[30];
	private TextView question;
	private Animation shake, scale;
	/**
	 * sum is the number of rows the question query returns; count is the 0-based position in that
	 * ordered set; sumRight arrives with the "sum" extra and is passed on to the next instance.
	 */
	private int sum, rightIndex, count, countPlay;
	/*sql 为查询的sql语句  where为 查询条件语句  order 为排序的sql语句*/
	private String sql, order = " and use=1 Order  By  sequence2", where,orderGetInitQuestions=" Order  By  RANDOM()  Limit  30 ";
	private ScrollView scroll;
	private LinearLayout.LayoutParams layoutParams;
	private final String TAG = "QuestionActivity";
	/**
	 * 1-based number of the current question; the title submit button opens its dialog only when
	 * this is 20.
	 */
	private int num;
	private TextView txt_count,txt_prompt;
	private Thread thread;
	private MyThread myThread;
	private int sumRight;
	private MediaPlayer rightPlayer, errorPlayer;

	/**
	 * Text of the chosen option; setJson and the failed-upload record send it as the reply.
	 */
	private String reply;
	private int id;
	private boolean OK = false;
	/**
	 * correct is "1" or "0" for the upload. created is set by setJson and reused when a failed
	 * upload is stored.
	 */
	private String correct;
	private String created;

	private TextView title;
	/** 查询出具体题目的索引 */
	private final String[] indexs2={
		"reply1", "reply2", "reply3", "reply4",
		"reply5", "reply6", "reply7", "reply8",
		"reply", "question","questionid"};
	
	/**
	 * Same slot order as indexs2, so when getInfo finds a translation null or blank, indexs2[i]
	 * names the original column for slot i.
	 */
	private final String[] indexs={
		"ch2", "ch3", "ch4", "ch5", "ch6", "ch7",  
		"ch8", "ch9", "ch10", "ch1","questionid"};
	
	/**
	 * show is the 1-based position of the selected option, with 0 for none; answerIsRight is 1 or
	 * 0 and is written to the row's right column.
	 */
	int show = 0,answerIsRight = 0;
	Button btnCommit,btnResult;
	ImageView btnNext,btnPrevious;
	/**
	 * Stays -1 until an option is clicked in this instance. Next then knows the selection came
	 * only from the stored show column.
	 */
	private int clickbtn = -1;
	 
	/**
	 * The steps run in this order: listeners, intent extras, query building, drawing the set,
	 * loading the row, sizing the buttons, then initUI. initUI must run before onStart, which
	 * indexes btns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_temp);
		submit = (Button) findViewById(R.id.btn_Commit_title);//答案的提交按钮
		btnCommit = (Button) findViewById(R.id.btn_Commit);//每道题的提交按钮
		btnNext = (ImageView) findViewById(R.id.btn_Next);//下一题按钮
		btnPrevious = (ImageView) findViewById(R.id.btn_Previous);//上一题按钮
		btnResult = (Button) findViewById(R.id.btn_result);
		
		// Opens the result screen without committing anything.
		btnResult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		
					Intent i = new Intent(QuestionTempActivity.this,QuestionResultTempActivity.class);
					startActivity(i);
		
			}
		});	
		
		// Requires either a click in this instance or a restored show. It then commits the current
		// question and moves to the next one.
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ((reply != null && !reply.equals("")) || show!=0 ) {
					btnCommit.setText("已提交");
					btnCommit.setTag(true);
					btnCommit.setEnabled(false);
					btnCommit.setBackgroundResource(R.drawable.btn_pressed);
					
					ContentValues cv = new ContentValues();
					
					// With no click, the answer is re-graded from the stored choice. For example,
					// a restored show of 3 makes reply strs[2], and it is compared with right
					// after trimming.
					if( clickbtn == -1 ){
						System.out.println("直接按的 ，木有选"+show);
						reply = strs[show-1];
						if (right.trim().equals(strs[show-1].trim())) {

							correct = "1";
							answerIsRight = 1;
							btns[show-1].setBackgroundResource(R.drawable.question_green_btn);	
							sumRight++;
							commitAnswer();

						} else {

							correct = "0";
							answerIsRight = 0;
							btns[show-1].setBackgroundResource(R.drawable.question_green_btn);	
							commitAnswer();
						}
					}
					// answerIsRight is the last grade computed in this instance. Setting submit to
					// 1 marks the row committed, and isCommit reads that later.
					cv.put("right", answerIsRight);
					cv.put("submit", 1);
					cv.put("sequence", count+1);
					db.update("question", cv, "questionid=?",
							new String[] { "" + strs[10] });
					nextQuestion();
				} else {
					Toast.makeText(getApplicationContext(), "您还没有选择答案", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		
		// Goes back one position; restoreBtnsState hides this button at count 0.
		btnPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousQuestion();
			}
		});
		
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				System.out.println("第几："+num);
				if ((reply != null && !reply.equals("")) || show!=0 ) {
					
					// Only the 20th question accepts the final submit. From question 7, for
					// example, num is 7 and only a toast appears.
					if (num != 20) {
						Toast.makeText(getApplicationContext(),"您还有题目没有解答，请解答完成后再提交！", Toast.LENGTH_SHORT).show();
					} else if (num == 20){
						System.out.println("进入对话框");
						submitDialog();
					}
				} else {
					Toast.makeText(getApplicationContext(), "您还没有选择答案",
							Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		
		
		// The tag records the committed state. When it is false, the button is locked as
		// committed, submit is written and the totals are checked. When it is true, the text and
		// tag return to uncommitted.
		btnCommit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( (reply != null && !reply.equals("")) || show!=0){
					 // Locks the options before committing so the stored choice cannot change
					 // afterwards.
					 disableBtns();
					 // The tag is always set by restoreBtnsState in onStart before any click, so
					 // getTag() is not null here.
					 boolean tag =Boolean.valueOf(btnCommit.getTag().toString());
					 if(!tag){
						 btnCommit.setText("已提交");
						 btnCommit.setTag(true);
						 btnCommit.setEnabled(false);
						 btnCommit.setBackgroundResource(R.drawable.btn_pressed); 
						 
						 ContentValues cv = new ContentValues();
						 
						 cv.put("right", answerIsRight);
						 cv.put("submit", 1);
						 cv.put("sequence", count+1);
						 db.update("question", cv, "questionid=?",
								 new String[] { "" + strs[10] });
						 checkSuccess();
					 }else{
						 btnCommit.setText("提交");  
						 btnCommit.setTag(false);
					 }
				}else{  
					Toast.makeText(getApplicationContext(), "您还没有选择答案",Toast.LENGTH_SHORT).show();  
				}
			}
		});

		setTxt(R.id.txt_title, R.color.white, R.string.question_title,
				R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		intent = getIntent();	
		/***
		 * question activity:
		 * count 题目的当前计数，
		 * id 随题目传过来的id（点位ID）
		 * sum 答对的题目计数
		 * */
		
		count = intent.getIntExtra("count", 0);
		id = intent.getIntExtra("id", -1);
		sumRight = intent.getIntExtra("sum", 0);
		// A positive place id stores the current position under "count_" plus the id and limits
		// the query to that place; the default of -1 leaves the query unfiltered.
		if (id > 0) {
			SharedPreferences.Editor editor = pre.edit();
			editor.putString("count_" + id, count + "").commit();
			where = " and placeid = " + id;
		} else {
			where = "";
		}
		
		/**设置对错的声音*/
		rightPlayer = MediaPlayer.create(this, R.raw.right);
		// A pair of players is created per instance and released when onCreate restarts the
		// activity over a blank option.
		errorPlayer = MediaPlayer.create(this, R.raw.error);
		
		/***获取题目信息
		 * 先取译文ch1--ch10，译文为空时再取原文reply1--reply8、reply、question
		 * */
		
		sql = "select question, type, questionid, reply1, reply2, reply3, reply4, reply5, reply6, reply7, reply8, reply, "
				+ "t1.chinese as ch1, "
				+ "t2.chinese as ch2, "
				+ "t3.chinese as ch3, "
				+ "t4.chinese as ch4, "
				+ "t5.chinese as ch5, "
				+ "t6.chinese as ch6, "
				+ "t7.chinese as ch7, "
				+ "t8.chinese as ch8, "
				+ "t9.chinese as ch9, "
				+ "t10.chinese as ch10 "
				+ "from question left join translation as t1 on t1.original = question "
				+ " left join translation as t2 on t2.original = reply1"
				+ " left join translation as t3 on t3.original = reply2"
				+ " left join translation as t4 on t4.original = reply3"
				+ " left join translation as t5 on t5.original = reply4"
				+ " left join translation as t6 on t6.original = reply5"
				+ " left join translation as t7 on t7.original = reply6"
				+ " left join translation as t8 on t8.original = reply7"
				+ " left join translation as t9 on t9.original = reply8"
				+ " left join translation as t10 on t10.original = reply "
				+ "where reply != ' '" + where ;

		
		// Must run before getInfo. It marks a random set with use=1 when none is marked, and
		// getInfo's order clause keeps only those rows, ordered by sequence2.
		getQuestions(strs, sql, indexs, count);
		// Sets sum, copies the row at position count into strs, and leaves the cursor in c open
		// until it is closed at the end of onCreate.
		getInfo(strs, sql, indexs, count);

		// When the query finds no rows, strs, btns and the UI are left unset.
		if (sum > 0) {
			
			// For count 4, for example, questionText begins with "5.".
			right = strs[8];
			questionText = (count+1) + "."+strs[9];
			num = (count + 1);
			if( strs[2]!=null ){
				// The number of options comes from the first blank slot checked. For example,
				// strs[3] non-blank and strs[4] blank gives 4 buttons, blank strs[3] gives 3.
				// Blank strs[2] gives 2, and C and D are hidden.
				if (strs[2].trim().equals("")) { 
						btns = new Button[2];
						((Button)findViewById(idArray[2])).setVisibility(View.GONE);
						((Button)findViewById(idArray[3])).setVisibility(View.GONE);
				}else if (strs[3].trim().equals("")) {
					btns = new Button[3];
				}else if (strs[4].trim().equals("")) {
					btns = new Button[4];	
				} else if (strs[5].trim().equals("")) {
					btns = new Button[5];
				} else if (strs[6].trim().equals("")) {
					btns = new Button[6];
				} else if (strs[7].trim().equals("")) {
					btns = new Button[7];
				} else {
					btns = new Button[8];	
				}	
			}

			// The sizing above checked slots 2 onward, so only A or B can be blank here. The row
			// is then deleted and the activity restarts at the same count, so the following row in
			// sequence2 order takes this position.
			for (int i = 0; i < btns.length; i++) {
				if (strs[i].trim().equals("")) {
					db.delete("question", "questionid = ?",
							new String[] { "" + strs[10] });
					intent.putExtra("count", count);
					intent.putExtra("sum", sumRight);
					intent = intent.setClass(cxt, QuestionTempActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					cxt.startActivity(intent);
					finish();
					// The finishing instance releases its players.
					if (rightPlayer != null) {
						rightPlayer.release();
						rightPlayer = null;
						errorPlayer.release();
						errorPlayer = null;
					}

					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					break;
				}
			}

			initUI();
		} 

		// c is the inherited cursor that getInfo assigned.
		c.close();
	}

	/**
	 * Restores every option to black, then grades the pressed button by comparing its trimmed text
	 * with right. The choice is highlighted green whether it is right or wrong, a right answer
	 * adds one to sumRight, and commitAnswer stores and uploads the choice.
	 */
	private View.OnClickListener btnClick = new OnClickListener() {
		public void onClick(View v) {
			restoreBtnsBG();
			for (int j = 0; j < btns.length; j++) {
				clickbtn = j;
				show = j+1;
				if (v == btns[j]) {
					reply = strs[j];
					if (right.trim().equals(strs[j].trim())) {

						correct = "1";
						answerIsRight = 1;
						btns[j].setBackgroundResource(R.drawable.question_green_btn);	
						sumRight++;
						commitAnswer();

					} else {

						correct = "0";
						answerIsRight = 0;
						btns[j].setBackgroundResource(R.drawable.question_green_btn);	
						commitAnswer();

					}
				}
			}
		}
	};

	/**
	 * Saves the position to preferences, starts the upload, and writes the grade, the choice and
	 * the sequence with submit 0, meaning selected but not committed. Callers must set reply and
	 * correct first, because setJson reads them on the task's thread. Any exception is only
	 * printed.
	 */
	protected void commitAnswer() {
		try {
			SharedPreferences.Editor e = pre.edit();
			e.putInt("question_answered_postion", count);//记录问答到多少了
			e.commit();
			
			BelmerixAsyncTask belmerixAsyncTask = new BelmerixAsyncTask();
			belmerixAsyncTask.execute();
			Log.i(TAG, "commit answer id:"+strs[10]);
			ContentValues cv = new ContentValues();	
			cv.put("right", answerIsRight);
			cv.put("show", show);
			cv.put("sequence", count+1);
			cv.put("submit", 0);
			db.update("question", cv, "questionid=?",
					new String[] { "" + strs[10] });
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * doInBackground posts the answer through setJson. The result "0" counts as success; any other
	 * string, including the "" that setJson returns on an exception, is stored in upload_question.
	 */
	private final class BelmerixAsyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result.equals("0")) {// 上传成功
				System.out.println("uploadQuestion>>>>>>>>>>>>Success !");
			} else { // 上传失败

				ContentValues cv = new ContentValues();
				String questionid = strs[10];
				// Maps a missing id to "0", the same way setJson does.
				if (questionid == null || questionid.equals("null")) {
					questionid = "0";
				}
				cv.put("questionid", questionid);
				cv.put("created", created);
				cv.put("reply", reply);
				cv.put("correct", correct);
				
				// Opens a new writable database when the shared one is already closed by the time
				// the task finishes.
				if( !db.isOpen() ){
					db = new DbHelper(getApplicationContext()).getWritableDatabase();
				}
				// A reply already kept for this question is updated; any other is inserted.
				Cursor c = db.rawQuery("select * from upload_question where questionid = ?", new String[] { questionid });
				if (c.getCount() > 0) { // 已有记录时按questionid更新
					db.update("upload_question", cv, "questionid=?",
					new String[] { "" + strs[10] });
				}else{ // 被作为添加所用
					db.insert("upload_question", "", cv);
				}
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
	 * Counts drawn rows answered right and rows committed across the whole table. When exactly 20
	 * are committed, it shows one of three dialogs: 16 or more right, 10 to 15, or fewer. For
	 * example, 12 right gives the middle message with 8 wrong.
	 */
	private void checkSuccess() {
		String sql = "select * from question where use=1 and right=1";
		Cursor c = db.rawQuery(sql, null);
		int rightNumber = c.getCount();
		Log.i(TAG, "right number:"+rightNumber);
		
		sql = "select * from question where submit=1";
		c = db.rawQuery(sql, null);
		int commitNumber = c.getCount();
		System.out.println(commitNumber);
		if( commitNumber == 20 ){
			if(rightNumber>=16){
				
				MyDialog.dialogSimple(cxt, "你真棒！",
						getString(R.string.sum)+"20"+getString(R.string.subject)+","+getString(R.string.right)+":"+ rightNumber + getString(R.string.subject)+"   答错:" + (20-rightNumber) + "题", true, false, QuestionResultTempActivity.class).show();
			}else if(rightNumber<16 && rightNumber>=10 ){
				MyDialog.dialogSimple(cxt, "你回答得还不错！", getString(R.string.sum)+"20"+getString(R.string.subject)+","+getString(R.string.right)+":"+ rightNumber + getString(R.string.subject)+"   答错:" + (20-rightNumber) + "题",true,false,QuestionResultTempActivity.class).show();	
			
			}else{
				MyDialog.dialogSimple(cxt, "你还需要加油 ", getString(R.string.sum)+"20"+getString(R.string.subject)+","+getString(R.string.right)+":"+ rightNumber + getString(R.string.subject)+"   答错:" + (20-rightNumber) + "题", true,false,QuestionResultTempActivity.class).show();
			}
		
		}
	}

	/**
	 * Sizes and fills the counter, the prompt, the question and the option buttons from strs, then
	 * finds which option holds the correct reply.
	 */
	private void initUI() {
		txt_count = (TextView) findViewById(R.id.txt_count);
		txt_count.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.WRAP_CONTENT, 67));
		txt_count.setGravity(Gravity.CENTER);
		// Shows a 1-based position over the total; for example, count 0 with sum 20 reads "1/20".
		txt_count.setText((count + 1) + "/" + sum);
		txt_count.setTextSize(DisplayUtil.px2sp(cxt, 33));
		txt_count.setTextColor(Color.WHITE);
		
		txt_prompt = (TextView)findViewById(R.id.txt_prompt);
		txt_prompt.setTextSize(DisplayUtil.px2sp(cxt, 30));
		txt_prompt.setTextColor(Color.WHITE);
		
		String sql = "select success from question where success == 1 and placeid = "+id;
		Log.i(TAG, sql);
		// When any row of the place has a nonzero success, its value is shown as the number
		// answered right. Otherwise the prompt appears only if rows with success 1 exist, and it
		// shows how many there are.
		Cursor c2 = db.rawQuery("select success from question where success != 0 and placeid = "+id , null);
		if( c2.getCount()>0 ){
			c2.moveToFirst();
			txt_prompt.setText("共"+sum+"题"+"答对"+ c2.getString(c2.getColumnIndex("success")) + "题" +"，"+"恭喜你，完成互动问答任务.");
		}else{
			Cursor c3 = db.rawQuery("select placeid from question where placeid = "+id+" and success = 1", null);
			if( c3.getCount()>0){
				txt_prompt.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				txt_prompt.setGravity(Gravity.CENTER);
				txt_prompt.setText("共"+sum+"题"+"答对"+ c3.getCount() + "题" +".");
			}
			c3.close();
		}
		c2.close();
		
		scroll = (ScrollView) this.findViewById(R.id.scroll);
		layoutParams = setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = setSize.getH(20);
		layoutParams.bottomMargin = setSize.getH(45);
		scroll.setLayoutParams(layoutParams);

		question = (TextView) findViewById(R.id.question);
		setPadding(question, 20, 20, 15, 25);
		question.setText( questionText );
		question.setTextSize(DisplayUtil.px2sp(cxt, 30));

		layoutParams = new LinearLayout.LayoutParams(setSize.getW(450),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(setSize.getW(10), 0, setSize.getW(10),
				setSize.getH(25));

		
		// Takes the first btns.length buttons, labels each with its letter and text (for example
		// "B. " plus strs[1]), and wires them to btnClick.
		for (int i = 0; i < btns.length; i++) {
				btns[i] = (Button) findViewById(idArray[i]);
				btns[i].setVisibility(View.VISIBLE);//显示button
				btns[i].setGravity(Gravity.CENTER_VERTICAL);
				btns[i].setBackgroundResource(R.drawable.question_black_btn);
				btns[i].setLayoutParams(layoutParams);
				btns[i].setClickable(true);
				btns[i].setText( replys[i] + ". "+ strs[i]);
				btns[i].setOnClickListener(btnClick);
				btns[i].setTextColor(getResources().getColor(R.color.white));
				btns[i].setTextSize(DisplayUtil.px2sp(cxt, 27));	
		}

		shake = AnimationUtils.loadAnimation(cxt, R.anim.shake);
		scale = AnimationUtils.loadAnimation(cxt, R.anim.wave_scale);
		scale.setAnimationListener(this);

		// rightIndex is the 0-based index of the option whose text matches the correct reply. It keeps
		// its previous value if none matches.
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

	/**
	 * Runs after onCreate, so strs[10] and btns are already set for restoreBtnsState.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		restoreBtnsState();
	}

	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	/**
	 * Clears the previous highlight before a new choice is colored.
	 */
	protected void restoreBtnsBG() {
		for( int j=0;j<btns.length;j++){
			btns[j].setBackgroundResource(R.drawable.question_black_btn);
		} 
	}
	
	protected void disableBtns() {
		for( int j=0;j<btns.length;j++){
			btns[j].setEnabled(false);
		} 
	}
	
	protected void enableBtns() {
		for( int j=0;j<btns.length;j++){
			btns[j].setEnabled(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	
	/**
	 * Carries the new position and sumRight into a fresh instance and finishes this one. There is
	 * no bound check here; restoreBtnsState hides Next at count 19.
	 */
	private void nextQuestion() {
		count += 1;
		intent.putExtra("count", count);
		intent.putExtra("sum", sumRight);
		intent = intent.setClass(cxt, QuestionTempActivity.class);
		cxt.startActivity(intent);
		finish();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void previousQuestion() {
		count -= 1;
		intent.putExtra("count", count);
		intent.putExtra("sum", sumRight);
		intent = intent.setClass(cxt, QuestionTempActivity.class);
		cxt.startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Reads submit and show for the current questionid. A nonzero show replaces the in-memory one.
	 * A committed row locks the commit button and highlights the stored choice; otherwise the
	 * options are enabled. For example, a showPos of 2 colors btns[1] green.
	 */
	public void restoreBtnsState() {
		if(count==0) btnPrevious.setVisibility(View.INVISIBLE);
		if(count==19) btnNext.setVisibility(View.INVISIBLE);
		boolean isCommit = isCommit();
        int showPos = getShowPos();
        if( showPos!=0 ){
        	show = showPos;
        }
        Log.i(TAG, "showPos--:"+showPos);
        if( isCommit ){
        	
        	btnCommit.setText("已提交");
    		btnCommit.setTag(true);
    		btnCommit.setEnabled(false);
    		btnCommit.setBackgroundResource(R.drawable.btn_pressed);
    		if( showPos>0 ){
    			btns[showPos-1].setBackgroundResource(R.drawable.question_green_btn);
    		} 
        }else{
        	btnCommit.setTag(false);
        	btnCommit.setEnabled(true);
        	enableBtns();
        	if( showPos!=0 ){
        		btns[showPos-1].setBackgroundResource(R.drawable.question_green_btn);
    		} 
        }

	}
	
	/**
	 * Returns false when the query throws, when no row matches, or when submit is 0. strs[10] goes
	 * into the SQL unquoted.
	 */
	private boolean isCommit(){
		boolean result = false;
		String sql = "select submit from question where questionid="+strs[10];
		Cursor c =null;
		try {
			c = db.rawQuery(sql, null);
		} catch (Exception e) {
			return result;
		}
		if( c.getCount()!=0 ){
			c.moveToFirst();
			int commit = c.getInt(c.getColumnIndexOrThrow("submit"));
			if( commit > 0 ){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 when no row matches, because reading from an empty cursor throws and the exception
	 * is swallowed.
	 */
	private int getShowPos(){
		int show = 0;
		String sql = "select show from question where questionid="+strs[10];
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		try{
			show = c.getInt(c.getColumnIndexOrThrow("show"));
		}catch(Exception e){
			
		}
		
		return show;
	}
	/**
	 * { "questionid":4963,"created":1434357828,"reply":"123","correct":1}
	 */
	private String setJson(){
		// Keeps the first 10 digits of the millisecond clock, giving seconds. For example,
		// 1700000000456 becomes "1700000000".
		created = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		JSONObject obj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		try {
			String questionid = strs[10];
			if( questionid==null || questionid.equals("null")){
				questionid = "0";
			}
			obj.put("questionid", questionid);
			obj.put("created", created);
			obj.put("reply", reply);
			obj.put("correct", correct);
			System.out.println("id="+strs[10]+",created="+created+",reply="+reply+",correct="+correct);
		} catch (JSONException e1) {
            e1.printStackTrace();
        }
		jsonArray.put(obj);
		// The endpoint is the "server" preference plus a fixed path; the "token" preference goes
		// with the request.
		String urlServer = pre.getString("server", "")+"/tess/api/ips.php";
		String token = pre.getString("token", "");
        MyHttpClient client = new MyHttpClient();
        String s ="";
		try {
			s = client.uploadStatue(urlServer, jsonArray, token, "submitreply");
			Log.i("result:", s);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty result makes onPostExecute store the answer for a later upload.
			s = "";
		}
		return s;
	}
	
	
	/**获取题目*/
	@SuppressWarnings("unused")
	public void getInfo(String[] strs, String sql, String[] indexs, int count) { 
		Log.i("QuestionActivity", sql+order);
		Log.i("QuestionActivity", indexs.toString());
		Log.i("QuestionActivity", "count:"+count);
		// The order suffix keeps only drawn rows sorted by sequence2, so count is a position in
		// the draw. For example, count 0 is the row with the smallest sequence2.
		c = db.rawQuery(sql + order, null);
		sum = c.getCount();

		if (sum > 0) {
			c.moveToPosition(count);

			for (int i = 0; i < indexs.length; i++) {
				String str = c.getString(c
						.getColumnIndexOrThrow(indexs[i]));

				// A missing (no match in the left join) or blank translation falls back to the
				// original column from indexs2; a missing original becomes an empty string.
				if (str == null || str.trim().equals("")) {
					str = c.getString(c.getColumnIndexOrThrow(indexs2[i]));
				}
				strs[i] = str == null ? "" : str;
				Log.i("QuestionActivity", "" + strs[i]);
			}
		}
	}

	/**获取题目信息并重新排序*/
	public void getQuestions(String[] strs, String sql, String[] indexs,
			int count) {
		// max(use) is 0 only when no row is marked as drawn.
		Cursor cursor = db.rawQuery("select max(use) from question",null);
		cursor.moveToFirst();
		int maxUse = cursor.getInt(cursor.getColumnIndexOrThrow("max(use)"));
		cursor.close();
		
		// A new random set is drawn only when no row has use set. The challenge's daily reset sets
		// use back to 0 on every row, so the next day starts a fresh draw.
		if( maxUse==0 ){
			saveUsed();
		}
		
	}

	/***预先取的数据*/
	private void saveUsed() {
		// Draws up to 30 random rows. The update statements are collected while iterating and run
		// only after the read cursor is closed, so the third row drawn, for example, gets use 1
		// and sequence and sequence2 set to 3.
		String sql = "select * from question Order  By  RANDOM()  Limit  30";
		String[] sqls = new String[30];
		Cursor c = db.rawQuery(sql, null);
		Log.i("QuestionActivity", sql);
		String sqlUpdate="";
		int i = 0;
		while( c.moveToNext() ){
			i++;
			ContentValues values = new ContentValues();
			values.put("use", 1);
			values.put("sequence",i);
			values.put("sequence2",i);
			sqlUpdate = "update question set use=1,sequence="+i+",sequence2="+i+" where questionid="+c.getString(c.getColumnIndex("questionid"));
			sqls[i-1] = sqlUpdate;
			Log.i(TAG, sqlUpdate);
		}
		
		c.close();
		
		for( String s : sqls ){
			// 题目不足30道时数组后部为空
			if( s != null ){
				db.execSQL(s);
			}
		} 
	}
	
	/**
	 * Asks for confirmation. Confirming follows the commit button's path (lock the options, write
	 * submit, check the totals) without changing the button's text; cancelling only dismisses.
	 */
	protected void submitDialog()
	{     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setMessage("提交后将无法继续答题，是否确认提交？");
	      builder.setTitle("温馨提示");
	      builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {   
	    	  @Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					OK = true;
	
					if( OK ){
					 disableBtns();
					 boolean tag =Boolean.valueOf(btnCommit.getTag().toString());
					 if(!tag){					 			 
						 ContentValues cv = new ContentValues();					 
						 cv.put("right", answerIsRight);
						 cv.put("submit", 1);
						 cv.put("sequence", count+1);
						 db.update("question", cv, "questionid=?",
								 new String[] { "" + strs[10] });
						 checkSuccess();
					 }else{
						 btnCommit.setText("提交");  
						 btnCommit.setTag(false);
					 }
				}
		    	  
				}
			});
	    
	      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	   @Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

		builder.create().show();

	}
	
	/**
	 * After a 500 ms pause, posts message 1 to mHandler from a background thread.
	 */
	class MyThread implements Runnable{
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
	 * Message 1 advances count. When count reaches the number of rows, it totals the rows answered
	 * right, resets the stored position for the place, records success and the round in the count
	 * column, and shows the result. Otherwise it restarts the activity at the new count.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				
				Cursor c = db.rawQuery(sql + order, null); 
				if (c.getCount() == ++count) {

					Cursor c2 = null;

					if (id == -1) {
						c2 = db.rawQuery("select questionid from question where right = 1 ", null);
					} else {
					
						c2 = db.rawQuery("select questionid from question where right = 1 and placeid = "+ id, null);
					}

					sumRight = c2.getCount();
					c2.close();
					if (id > 0) {
						SharedPreferences.Editor editor = pre.edit();
						editor.putString("count_" + id, "0").commit();
					}
					int roundCount = 0;

					// The count column of the place's rows holds how many rounds have finished, 0
					// when absent.
					Cursor c3 = db.rawQuery("select count from question where placeid = "+ id, null);
					if (c3.getCount() > 0) {
						c3.moveToFirst();
						roundCount = Integer.valueOf(c3.getString(c3.getColumnIndex("count")));

					}
					c3.close();
					ContentValues cv = new ContentValues();

					if (roundCount != 2) {
						// Success is stored only when more than half are right out of at least 5
						// questions. With 9 questions and 4 right, for example, 9/2 is 4, which is
						// at least 4, so nothing is stored; with 10 and 6 right, 5 is less than 6,
						// so success becomes 6.
						if ((c.getCount() / 2) >= sumRight|| c.getCount() < 5) {

						} else {
							cv.put("success", sumRight);
						}
					}
					// A first round records 1; any later round records 2, which then blocks
					// further success updates.
					if (roundCount == 0) {
						cv.put("count", "1");
					} else {
						cv.put("count", "2");
					}
					db.update("question", cv, "placeid=?",
							new String[] { "" + id });

					// Without a place, the result screen replaces the dialog.
					if (id == -1) {
						intent = intent.setClass(cxt, QuestionResultActivity.class);
						cxt.startActivity(intent);
						finish();
					} else {
						if ((c.getCount() / 2) < sumRight && roundCount != 2&&c.getCount() >= 5) {
							MyDialog.dialogSimple(cxt,getString(R.string.sum)+ c.getCount() + getString(R.string.subject)
									+ "," + getString(R.string.right)+ sumRight+ getString(R.string.subject)+"，恭喜你，完成互动问答任务，可以去服务台领取奖品一份.", true,false, null).show();
						} else { 
							MyDialog.dialogSimple(cxt,getString(R.string.sum)+ c.getCount() + getString(R.string.subject)
									+ "," + getString(R.string.right)+ sumRight + getString(R.string.subject)+ ".", true,false, null).show(); 
						}
					
					}
				} else {

					intent.putExtra("count", count);
					intent.putExtra("sum", sumRight);
					intent = intent.setClass(cxt, QuestionTempActivity.class);
					cxt.startActivity(intent);
					finish();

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
	
}
