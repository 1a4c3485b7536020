/*
 * Lets the user type a message for a place and send it. onCreate reads the place id from the
 * launching intent and token and server from pre, then styles the edit box and the send button. On
 * release, the button's touch listener starts an AsyncTaskUpload with the text, a creation time
 * and the progress dialog; an empty message shows a dialog instead.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ixmeria.museum.belmerix.net.cn.AsyncTaskUpload;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;

public class LeaveMessageActivity extends UIActivity
{
	private LinearLayout layout;
	private EditText editText;
	private Button btn;
	private String created;
	private String message;
	private int placeid;
	private String token;
	private String server;
	private CustomProgressDialog prgBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_msg);
		intent = getIntent();
		// If the extra is missing, placeid is 0.
		placeid = intent.getIntExtra("id", 0);
		token = pre.getString("token", "");
		server = pre.getString("server", "");
		layout = (LinearLayout) findViewById(R.id.llEdit);
		layout.setBackgroundResource(R.drawable.txt_msg_bg);

		// A single progress dialog is created here and handed to every upload task this screen
		// starts.
		prgBar = CustomProgressDialog.createDialog(cxt);
		LLLP = setParams.setLLLPs(310, LinearLayout.LayoutParams.WRAP_CONTENT);
		LLLP.setMargins(setSize.getW(10), setSize.getH(12), 0, setSize.getH(10));
		editText = (EditText) findViewById(R.id.et);
		editText.setTextColor(getResources().getColor(R.color.black));
		editText.setTextSize(DisplayUtil.px2sp(cxt, 28));
		editText.setLayoutParams(LLLP);
		btn = (Button) findViewById(R.id.btnOK);
		btn.setBackgroundResource(R.drawable.btn);
		btn.setText(getText(R.string.send));
		btn.setTextSize(DisplayUtil.px2sp(cxt, 30));
		btn.setTextColor(getResources().getColor(R.color.white));
		LLLP = setParams.setLLLPs(110, 73);
		LLLP.leftMargin = setSize.getW(20);
		btn.setLayoutParams(LLLP);
		btn.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btn.setBackgroundResource(R.drawable.btn_press);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btn.setBackgroundResource(R.drawable.btn);

					// The first ten digits of a 13-digit millisecond value are whole seconds, so
					// 1234567890123 becomes "1234567890".
					created = String.valueOf(System.currentTimeMillis()).substring(0, 10);
					message = editText.getText().toString();
					// Only an exactly empty string is blocked; text made only of whitespace is
					// still uploaded.
					if (!message.equals(""))
					{
						// Each release builds a new task, since an AsyncTask can be executed only
						// once.
						AsyncTaskUpload task = new AsyncTaskUpload(cxt, db, placeid, message, created, token, server, prgBar);
						task.execute();
					}
					else
					{
						MyDialog.dialogSimple(cxt, cxt.getResources().getString(R.string.dialog_not_info_2), false, true, null).show();
					}
				}
				// Returning false lets the Button's own touch handling run after this listener.
				return false;
			}
		});

	}

}
