/*
 * Shows a seven-question visitor survey with personal-detail fields, checks the input, and sends
 * the result to a server. onCreate binds the views, reads the launch extras, builds the question
 * rows and spinners, and then attaches the button handlers, in that order. Each question row
 * writes its answer into the shared choiceResultJson, and getData later copies that object into
 * the submitted payload. A submit click goes through a chain of checks, then a two-second click
 * lock, before the URL is built and sent with an asynchronous GET. A success reply opens a dialog
 * that leads to DoorActivity.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.belmerix.expo.utils.URLSet;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class SurveyActivity extends UIActivity implements Animation.AnimationListener {
	
	/**
	 * Launch extra read in initParams; a null value or "left" decides where the back key leads.
	 */
	private String sign;
	private Boolean onsite;
	LinearLayout ChoiceLayout;
	Spinner spinnerFrom;
	Spinner spinnerSex;
	Spinner spinnerDay;
	Spinner spinnerMonth;
	Spinner spinnerYear;
	EditText editPhone;
	EditText editMail;
	EditText editName;
	EditText editAge;
	EditText editSurvey1;
	EditText editSurvey2;
	private TextView tx1, tx2, tx3, tx4, tx5;
	private Animation animation1, animation2;
	private ImageView img_home, img_btn, img_pic;
	private Boolean boolAnimation;
	private Button btnNext;
	private Button btn_submit;
	/**
	 * Maps keys "choice1" to "choice7" to the ticked box number, 1 to 5, or to 0 for no answer.
	 * initUI seeds every key with 0 so that getInt in the listeners and the submit check never
	 * meets a missing key.
	 */
	JSONObject choiceResultJson = new JSONObject();
	/**
	 * Cleared just before a request is sent and set back by the timer, so clicks within the next
	 * two seconds are ignored.
	 */
	private Boolean oneclick=true;
	private final String TAG = "SurveyActivity";
	// Allows submitting again two seconds after a submit click
	private CountDownTimer timer = new CountDownTimer(2000, 2000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			// The timer runs out whatever the request returns, so the lock lasts two seconds and
			// does not wait for a reply.
			oneclick = true;
		}
	};

	/**
	 * Reuses the activity's own launch intent, so extras put on it later are added to those it
	 * already carries.
	 */
	private void initParams(){
		intent = getIntent();
		
		sign = intent.getStringExtra("sign");
		onsite = intent.getBooleanExtra("onsite", false);
		boolAnimation = true;
	}
	
	/**
	 * Only the first back-key event is handled, not auto-repeats. A null sign closes the screen.
	 * "left" opens NavigationActivity before closing. Any other value passes straight to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			
			if (sign == null){
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				return super.onKeyDown(keyCode, event);
			}
			if (sign.equals("left")){
				intent = new Intent();
				intent.setClass(cxt, NavigationActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		// Views are bound first because initUI selects items on the day, month and year spinners.
		findViewsByid();
		initParams();
		initUI();
		BtnAction();
	}

	/**
	 * Inflates one question row, adds it to ChoiceLayout, and fits the number of visible boxes to
	 * the question id. Ids 2 to 4 use the second layout. The id also names the JSON key, so id 3
	 * writes to "choice3".
	 */
	private void addOneChoice(String title, final int choiceLayoutid) {
		View choice = null;
		if (choiceLayoutid == 2 || choiceLayoutid == 3 || choiceLayoutid == 4) {
			choice = LayoutInflater.from(this).inflate(R.layout.sub_choice2,
					null);
		} else
			choice = LayoutInflater.from(this).inflate(R.layout.sub_choice,
					null);
		TextView choice_title = (TextView) choice
				.findViewById(R.id.choice_title);
		choice_title.setText(title);
		ChoiceLayout.addView(choice);
		// The row's view id is set to the question number.
		choice.setId(choiceLayoutid);

		final CheckBox cb1 = (CheckBox) choice.findViewById(R.id.checkBox1);
		final CheckBox cb2 = (CheckBox) choice.findViewById(R.id.checkBox2);
		final CheckBox cb3 = (CheckBox) choice.findViewById(R.id.checkBox3);
		final CheckBox cb4 = (CheckBox) choice.findViewById(R.id.checkBox4);
		final CheckBox cb5 = (CheckBox) choice.findViewById(R.id.checkBox5);

		// The fields are overwritten by each call, so once initUI ends they point at the labels of
		// the last row added.
		tx1 = (TextView) choice.findViewById(R.id.tx1);
		tx2 = (TextView) choice.findViewById(R.id.tx2);
		tx3 = (TextView) choice.findViewById(R.id.tx3);
		tx4 = (TextView) choice.findViewById(R.id.tx4);
		tx5 = (TextView) choice.findViewById(R.id.tx5);

		// Visible boxes per id: 1 shows two (yes/no), 2 shows three, 3 shows four, 4 shows five,
		// and any other id shows four whose labels come from the inflated layout.
		if (choiceLayoutid == 1) {
			tx1.setText("是");
			tx2.setText("否");
			cb3.setVisibility(View.GONE);
			cb4.setVisibility(View.GONE);
			cb5.setVisibility(View.GONE);
			tx3.setVisibility(View.GONE);
			tx4.setVisibility(View.GONE);
			tx5.setVisibility(View.GONE);
		} else if (choiceLayoutid == 2) {
			tx1.setText("跟着导游走");
			tx2.setText("自己行动，这样更自由");
			tx3.setText("对二者没有偏好");
			cb4.setVisibility(View.GONE);
			cb5.setVisibility(View.GONE);
			tx4.setVisibility(View.GONE);
			tx5.setVisibility(View.GONE);

		} else if (choiceLayoutid == 3) {
			tx1.setText("自动感应智能导览");
			tx2.setText("讲解员导览");
			tx3.setText("手持导览机手工输入控制");
			tx4.setText("广播、录音不间断重复播放");
			cb5.setVisibility(View.GONE);
			tx5.setVisibility(View.GONE);
		} else if (choiceLayoutid == 4) {
			tx1.setText("自动位置感应功能");
			tx2.setText("高保真语音播放功能");
			tx3.setText("手动按键点播功能");
			tx4.setText("自己的移动设备可作为终端");
			tx5.setText("地图显示路线推荐功能");
		} else {
			cb5.setVisibility(View.GONE);
			tx5.setVisibility(View.GONE);
		}

		// Keeps one answer per question checked and records it in choiceResultJson
		class OnMyCheckedListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Clearing the other boxes fires their own listeners with isChecked false. Those
				// listeners reset the stored value to 0 when it was theirs, before this box's
				// number is written.
				if (isChecked) {
					cb1.setChecked(false);
					cb2.setChecked(false);
					cb3.setChecked(false);
					cb4.setChecked(false);
					cb5.setChecked(false);

					buttonView.setChecked(true);
					try {
						// When the stored value already equals this box's number it becomes 0;
						// otherwise the box number is stored. For example, after moving from box 1
						// to box 2, the key is first reset to 0 and then set to 2.
						if (buttonView == cb1) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 1)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							else
								choiceResultJson.put("choice" + choiceLayoutid, 1);
						}
						if (buttonView == cb2) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 2)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							else
								choiceResultJson.put("choice" + choiceLayoutid, 2);
						}

						if (buttonView == cb3) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 3)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							else
								choiceResultJson.put("choice" + choiceLayoutid, 3);
						}
						if (buttonView == cb4) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 4)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							else
								choiceResultJson.put("choice" + choiceLayoutid, 4);
						}
						if (buttonView == cb5) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 5)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							else
								choiceResultJson.put("choice" + choiceLayoutid, 5);
						}
						Log.i(TAG, "choice :" + choiceResultJson.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Unticking a box clears the key only if the key still holds that box's
					// number, so clearing a box that is not the current answer leaves the answer
					// alone.
					try {
						System.out.println("取消选择");
						if (buttonView == cb1) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 1)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							
							
						}
						if (buttonView == cb2) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 2)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							
						}
						if (buttonView == cb3) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 3)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							
						}
						if (buttonView == cb4) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 4)
								choiceResultJson.put("choice" + choiceLayoutid, 0);
							
						}
						if (buttonView == cb5) {
							if (choiceResultJson.getInt("choice" + choiceLayoutid) == 5)
								choiceResultJson.put("choice" + choiceLayoutid, 0);

						}
						Log.i(TAG, "choice :" + choiceResultJson.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Each box gets its own listener instance, but all of them share the same five box
		// references and the same question key.
		cb1.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb2.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb3.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb4.setOnCheckedChangeListener(new OnMyCheckedListener());
		cb5.setOnCheckedChangeListener(new OnMyCheckedListener());
	}

	private void findViewsByid() {
		btn_submit = (Button) findViewById(R.id.submit_btn);
		spinnerFrom = (Spinner) findViewById(R.id.spinner_from);
		spinnerDay = (Spinner) findViewById(R.id.spinner_day);
		spinnerSex = (Spinner) findViewById(R.id.spinner_sex);
		spinnerMonth = (Spinner) findViewById(R.id.spinner_month);
		spinnerYear = (Spinner) findViewById(R.id.spinner_year);
		editPhone = (EditText) findViewById(R.id.edit_phone);
		editMail = (EditText) findViewById(R.id.edit_email);
		editName = (EditText) findViewById(R.id.edit_name);
		editAge = (EditText) findViewById(R.id.edit_age);
		editSurvey1 = (EditText) findViewById(R.id.edit_survey1);
		editSurvey2 = (EditText) findViewById(R.id.edit_survey2);
		btnNext = (Button) findViewById(R.id.next_btn);
	}

	/**
	 * Collects the form into one JSON object. The nested choice object is put by reference, so
	 * later ticks would change what the object holds.
	 */
	private JSONObject getData() {
		JSONObject json = new JSONObject();
		String from = spinnerFrom.getSelectedItem().toString();
		String sex = spinnerSex.getSelectedItem().toString();
		final int day = Integer.parseInt(spinnerDay.getSelectedItem()
				.toString());
		final int month = Integer.parseInt(spinnerMonth.getSelectedItem()
				.toString());
		final int year = Integer.parseInt(spinnerYear.getSelectedItem()
				.toString());

		try {
			json.put("from", from);
			json.put("choice", choiceResultJson);
			// The numbers are joined without zero padding, so month 3 and day 5 appear as "3" and
			// "5".
			json.put("visittime", year + "-" + month + "-" + day);
			json.put("sex", sex);
			json.put("name", editName.getText().toString());
			json.put("age", editAge.getText().toString());
			json.put("phone", editPhone.getText().toString());
			json.put("email", editMail.getText().toString());
			json.put("survey1", editSurvey1.getText().toString());
			json.put("survey2", editSurvey2.getText().toString());
			// Records the time of building in milliseconds since the epoch.
			json.put("created", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "result:" + json.toString());

		return json;
	}

	/**
	 * Next leaves for DoorActivity with the "left" sign, the same path the success dialog takes.
	 */
	private void BtnAction() {
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent.putExtra("sign", "left");
				intent.setClass(cxt, DoorActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
			}
		});

		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in a fixed order (name, age, age format, phone, phone format,
				// every question), and only the first failure is shown as a toast.
				if (editName.getText().toString().equals("") == true) {
					Toast.makeText(getApplicationContext(), "姓名不能为空",
							Toast.LENGTH_LONG).show();
				} else if (editAge.getText().toString().equals("") == true) {
					Toast.makeText(getApplicationContext(), "年龄不能为空",
							Toast.LENGTH_LONG).show();
				} else {
					Pattern p = Pattern.compile("^[\\d]{2}|[0-9]$");
					Matcher m = p.matcher(editAge.getText().toString());
					if (m.find() == false) {
						Toast.makeText(getApplicationContext(), "年龄只能输入数字",
								Toast.LENGTH_LONG).show();

					} else if (editPhone.getText().toString().trim().equals("") == true
							|| editPhone.getText().toString() == null) {
						Toast.makeText(getApplicationContext(), "联系电话不能为空",
								Toast.LENGTH_LONG).show();
					} else {
						// The phone number must be exactly eleven digits, so a ten-digit entry
						// such as "1380013800" is rejected.
						Pattern p1 = Pattern.compile("^[\\d]{11}$");
						Matcher m1 = p1
								.matcher(editPhone.getText().toString());
						if (m1.find() == false) {
							Toast.makeText(getApplicationContext(),
									"联系电话只能为数字或者是您输入的号码不正确", Toast.LENGTH_LONG)
									.show();
						} else {
							System.out.println(choiceResultJson.toString());

							// Stops at the first question still at 0 and names its number; for
							// example, an unanswered question 4 returns here and nothing is sent.
							for (int i = 1; i <= 7; i++) {
								try {
									if (choiceResultJson.getInt("choice" + i) == 0) {
										Toast.makeText(
												getApplicationContext(),
												"第" + i
														+ "题您还没有选择答案，请选择，谢谢！",
												Toast.LENGTH_LONG).show();
										return;
									}
								} catch (JSONException e2) {
									e2.printStackTrace();
									// A missing key ends the check early, and the submit then goes
									// ahead.
									break;
								}
							}
							if(oneclick){
							// The server base address and token come from the inherited stored
							// preferences, and an empty string stands in for a missing entry.
							String urlServer = pre.getString("server", "")
									+ "/tess/api/ips.php?";
							String token = pre.getString("token", "");
							JSONObject json = getData();
							String url;
							try {
								url = URLSet.submitdata(urlServer, "survey",
										json, token);
								try {
									// The lock and the timer are set before sending, so a send
									// that throws still blocks new clicks for two seconds.
									oneclick=false;
									timer.start();
									submitData(url);
								} catch (KeyManagementException e) {
									e.printStackTrace();
								} catch (UnrecoverableKeyException e) {
									e.printStackTrace();
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								} catch (KeyStoreException e) {
									e.printStackTrace();
								} catch (CertificateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							}

						}
					}
				}

			}
		});
	}

	/**
	 * Sends the whole survey in the URL of a GET request. The reply is read as JSON with an
	 * integer "status".
	 */
	protected void submitData(String url) throws KeyManagementException, 
		UnrecoverableKeyException, NoSuchAlgorithmException,
		KeyStoreException, CertificateException, IOException {
		
		Log.i(TAG, url);
		// The first argument switches off the library's workaround for no-response errors; 80 and
		// 443 are the HTTP and HTTPS ports.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				System.out.println(new String(response));
				try {
					int status = new JSONObject(new String(response))
							.getInt("status");
					// Status 0 counts as success. Any other status shows a failure toast, and a
					// body that is not JSON only prints a stack trace.
					if (status == 0) {
						successDialog();
					} else {
						Toast.makeText(SurveyActivity.this, "提交失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Runs for transport failures and non-success HTTP codes, with the same network
				// toast for both.
				Toast.makeText(SurveyActivity.this, "提交失败,请检查网络是否连接",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, "上海长江河口科技馆游客参观评价表",
				R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		ChoiceLayout = (LinearLayout) findViewById(R.id.select_layout);
		addOneChoice("1、您经常参观博物馆、纪念馆或美术馆吗？", 1);
		addOneChoice("2、在参观博物馆、纪念馆、美术馆时，您喜欢以下哪一种？", 2);
		addOneChoice("3、在博物馆、旅游景区等现有的导览方式中，您最喜欢以下哪一种？", 3);
		addOneChoice("4、我馆所使用的智能手机导览系统最吸引你的地方是？", 4);
		addOneChoice("5、您对前台服务满意吗？", 5);
		addOneChoice("6、您对展区服务满意吗？", 6);
		addOneChoice("7、您对展示效果、环境卫生满意吗？", 7);

		// This seeding must come before any user input, because the listeners and the submit check
		// call getInt on these keys.
		for (int j = 1; j <= 7; j++) {
			try {
				choiceResultJson.put("choice" + j, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.cities,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFrom = (Spinner) findViewById(R.id.spinner_from);
		spinnerFrom.setAdapter(adapter);


		Calendar cal= Calendar.getInstance();
		// DAY_OF_MONTH starts at 1 and MONTH at 0, so both become zero-based spinner positions. On
		// the fifth day of the third month, day is 4 and month is 2, which fits lists that start
		// at day 1 and month 1.
		int day = cal.get(Calendar.DAY_OF_MONTH) - 1;
		int month = cal.get(Calendar.MONTH);
		Log.i(TAG, cal.toString());
		Log.i(TAG, "day:" + day);
		Log.i(TAG, "month:" + month);
			
		spinnerDay.setSelection(day);
		spinnerYear.setSelection(1);
		spinnerMonth.setSelection(month);
	}

	/**
	 * Swaps between the two animations at each end, and boolAnimation records which one plays
	 * next; initParams sets it true, so the first swap starts animation2.
	 */
	public void onAnimationEnd(Animation animation) {
		if (boolAnimation == true) {
			img_pic.setAnimation(animation2);
			animation2.start();
			boolAnimation = false;

		} else {
			img_pic.setAnimation(animation1);
			animation1.start();
			boolAnimation = true;
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Confirming closes the dialog and sends the visitor on to DoorActivity. The reused intent
	 * keeps its earlier extras.
	 */
	protected void successDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("评价成功，感谢您对于本馆提出的意见!");

		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						intent.putExtra("sign", "left");
						intent.setClass(cxt, DoorActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						finish();
					}
				});
		builder.create().show();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each press, a focused text field loses the soft keyboard when the touch lands outside
		// it, and the event is then dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	          View v = getCurrentFocus();
	          if (isShouldHideInput(v, ev)) {  
	              InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	              if (imm != null) {
	                  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	              }  
          }
          return super.dispatchTouchEvent(ev);
		}
		// Other actions go to the window first and fall back to onTouchEvent only when nothing
		// there consumed them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
		
		/**
		 * Returns true only when a text field has focus and the touch lies outside its rectangle
		 * in window coordinates. A null or non-text view gives false.
		 */
		public boolean isShouldHideInput(View v, MotionEvent event) {
			if (v != null && (v instanceof EditText)) {   
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			// The comparisons are strict, so a touch exactly on an edge counts as outside and
			// hides the keyboard.
			if (event.getX() > left && event.getX() < right
			 && event.getY() > top && event.getY() < bottom) {
			return false;
			} else {
			 return true;
			}
		}  
			return false; 
	    }


}
