/*
 * Shows the enabled announcements, newest first, and opens each one's text in a popup that can
 * mark it read. getDB fills four parallel lists (title, text, read flag, id) indexed by list
 * position, and the adapter is built over the title and read lists. The popup's OK button updates
 * the read flag both in the message table and in readArray, then refreshes the adapter. Each tap
 * builds a new dialog.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.MyHtml;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.adapter.InfoListAdapter;

import java.util.ArrayList;

public class ListInfoActivity extends UIActivity{
	private ArrayList<String> titleArray = new ArrayList<String>(), 
			infoArray = new ArrayList<String>(), readArray = new ArrayList<String>(), 
			idArray = new ArrayList<String>();
	private ListView listView;
	private InfoListAdapter myAdapter;
	private MyDialog md;
	private Drawable bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_info);
		getDB();
		initUI();
	}
	
	private void initUI(){
		setTxt(R.id.txt_title, R.color.white, R.string.message_title, R.drawable.title_bg, 35, LinearLayout.LayoutParams.MATCH_PARENT, 70, Conf.LINEAR_LAYOUT, true);
		listInit();
	}
	
	private void getDB(){
		// The title translation is an inner join, so a message without one is left out; the text
		// is a left join. IFNULL turns missing names into empty strings, and only rows with enable
		// = 0 are listed, latest announce first.
		String sql = "select IFNULL( t1.chinese,'') as ch1, IFNULL( t1.english,'') as eng1, IFNULL( t2.chinese,'') as ch2, IFNULL( t2.english,'') as eng2, read, messageid from message join translation as t1 on t1.original = title left join translation as t2 on t2.original = message where enable = 0 order by announce desc ";
		c = db.rawQuery(sql, null);
		count = c.getCount();
		for(int i = 0; i < count; i++){
			c.moveToPosition(i);
			if(language.equals("chn")){
				titleArray.add(GetSqlStr.getSqlName(c, "ch1", "eng1"));
				infoArray.add(GetSqlStr.getSqlName(c, "ch2", "eng2"));
			}
			else{
				titleArray.add(GetSqlStr.getSqlNameEn(c, "eng1"));
				infoArray.add(GetSqlStr.getSqlNameEn(c, "eng2"));
			}
			idArray.add(c.getString(c.getColumnIndex("messageid"))); 
			readArray.add(c.getString(c.getColumnIndex("read"))); 
		}
		c.close();
	}
	
	private void listInit(){
		listView = (ListView) findViewById(R.id.list);
		myAdapter = new InfoListAdapter(cxt, titleArray, readArray, bmCache, setSize);
		listView.setAdapter(myAdapter);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog gets the row's position so its button can update the matching read
				// and id entries; md always holds the latest dialog, which is the one the button
				// dismisses.
				md = new MyDialog(cxt, infoArray.get(position), position);
				md.setDisplay();
			}
			
		});
	}
	
	class MyDialog extends Dialog{
		private Window window = null;
		private String info;
		private int pos;
		private MyHtml mHtml;
		private TextView tv;
		private Button btn;
		private ScrollView sv;
		private LinearLayout LL;
		private ViewGroup.LayoutParams lParams;
		
		public MyDialog(Context context, String info, int pos) {
			super(context);
			// A window feature must be requested before any content is set, so this runs in the
			// constructor, ahead of setDisplay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.info = info;
			this.pos = pos;
		}
		/**
		 * Builds the whole layout on each call: container and scroll sizes come from setSize, the
		 * OK button gets fixed text and styling, and the message is rendered as HTML into the text
		 * view before the window is placed and shown.
		 */
		public void setDisplay(){
			if(mHtml == null)
			mHtml = new MyHtml();
			setContentView(R.layout.info_dialog);
			sv = (ScrollView) findViewById(R.id.sv);
			sv.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, setSize.getH(490)));
			LL = (LinearLayout) findViewById(R.id.LL);
			lParams = LL.getLayoutParams();
			lParams.width = setSize.getW(470);
			lParams.height = setSize.getH(610);
			LL.setLayoutParams(lParams);
			
			w = setSize.getW(140);
			h = setSize.getH(89);
			btn = (Button) findViewById(R.id.btn_ok);
			btn.setTextColor(getResources().getColor(R.color.white)); 
			btn.setText(cxt.getResources().getString(R.string.sure));
			btn.setTextSize(DisplayUtil.px2sp(cxt, 30.0f)); 
			btn.setBackgroundResource(R.drawable.btn_selector);
			btn.setLayoutParams(setParams.setLLLP(140, 79));
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only an unread ("0") message is written, so pressing OK on a read one just
					// closes the dialog.
					if(readArray.get(pos).equals("0")){
						ContentValues contentValues = new ContentValues();
						contentValues.put("read", "1");
						db.update("message", contentValues, "messageid=?", new String[]{idArray.get(pos)});
						readArray.set(pos, "1");
						myAdapter.notifyDataSetChanged();
					}
					md.dismiss();
				}
			});
			tv = (TextView) findViewById(R.id.tv);
			tv.setTextColor(getResources().getColor(R.color.white)); 
			tv.setTextSize(DisplayUtil.px2sp(cxt, 30.0f)); 
			mHtml.mHtml(info, tv, cxt);
	    	setProperty();
	    	show();
		}
		
		public void setProperty(){			
			window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			// With bottom gravity, y from setSize.getH(150) lifts the dialog off the bottom edge,
			// and a dimAmount of 0 leaves the screen behind undarkened.
			wl.x = 0;
			wl.y = setSize.getH(150);
			wl.alpha = 1.0f;
			wl.dimAmount = 0.0f;
			wl.gravity = Gravity.BOTTOM;
			bg = getResources().getDrawable(R.drawable.dialog_bg);
			window.setBackgroundDrawable(bg);
			window.setAttributes(wl);
		}
	}
}
