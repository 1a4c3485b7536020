/*
 * Lists places from the local tables in one of four modes chosen by the "sign" extra, with each
 * title taken from the Chinese or English name. Each query refills four parallel lists (id, icon,
 * title, collect flag) that share one index per row; they are cleared and refilled in place
 * because the adapter and the picture task were given these same list objects. In mode 3, two tabs
 * switch between a room list and an A–Z list, and tapping a room opens its contents in the same
 * list; the back key and onRestart read the same flags to rebuild that view. Other taps open the
 * detail screen.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.AsyncTaskPic;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetFirstSpell;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.adapter.ListExhibitAdapter;

import java.util.ArrayList;

public class ListExhibitActivity extends UIActivity{
	private ListView listView;
	/**
	 * Mode from the launching intent: 1 lists places of type 3, 2 the collected ones, 3 those of
	 * type 1 with room and name tabs, 4 the type-2 children of a given parent; any other value
	 * leaves where empty, so every place is listed.
	 */
	private int sign;
	private ListExhibitAdapter myAdapter;
	/**
	 * where is the mode's filter appended to sqlDefault; whereRoom holds the condition used while
	 * a room's contents are shown.
	 */
	private String parentId, where, title, sqlDefault, whereRoom;
	private String[] whereArgs;
	private LinearLayout ll_btn;
	private ArrayList<String> arrIcon = new ArrayList<String>(), arrTitle = new ArrayList<String>(), arrCollect = new ArrayList<String>(), arrId = new ArrayList<String>();
	/**
	 * boolClick is true while the room tab is active and false on the name tab; boolReturn is true
	 * while a room's contents replace the room list.
	 */
	private boolean boolReturn, boolClick;
	private TextView txt_room, txt_name;
	private AsyncTaskPic asyncTaskPic;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// In mode 3, on the room tab with a room open, back returns to the room list instead
			// of leaving; the key event is consumed in both branches.
			if(sign == 3 && boolReturn && boolClick){
				boolReturn = false;
				getDB(sqlDefault + where + " order by sequence");
				listViewReset();
			}
			else{
				finish();
				overridePendingTransition();
			}
			bool=true;
		}
		return bool || super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onRestart() {
		// Runs on coming back from the detail screen, where the collect flag may have changed.
		// Mode 2 reloads everything, so rows no longer collected disappear; modes 1 and 3 replace
		// only the collect flags, which stay aligned with the other lists only while the query
		// returns the same rows in the same order. Mode 4 reloads nothing.
		if(sign == 2) getDB(sqlDefault + where + " order by sequence");
		else if(sign == 1) getCollectDB(sqlDefault + where + " order by sequence");
		else if(sign == 3){
			if(boolClick){
				// Outside a room, the room list is re-read with the mode filter; inside a room,
				// whereRoom still holds that room's condition.
				if(!boolReturn) whereRoom = where;
				getCollectDB(sqlDefault + whereRoom + " order by sequence");
			}
			else getCollectDB(sqlDefault + " order by a_z");
		}
		if(myAdapter != null) myAdapter.notifyDataSetChanged();
		super.onRestart();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_exhibit);
		initParams();
		// whereArgs is set only in mode 4, where it binds the parent id to the "?". The lists are
		// filled before initUI builds the adapter over them, and the picture task is given that
		// adapter, so this order matters.
		getDB(sqlDefault + where + " order by sequence", whereArgs);
		initUI();
		asyncTaskPic = new AsyncTaskPic();
    	asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrIcon, false, null, "/tess/api/ips.php?getimageth=");
    	asyncTaskPic.execute();
	}
	private void initParams(){
		boolReturn = false;
		boolClick = true;
		// The query has no WHERE of its own: where (starting with "where") or whereRoom (starting
		// with " and", which extends the join's ON condition) is appended after it.
		sqlDefault = "select english, chinese, place.placeid, icon_imageid, collect from place join translation on original = title ";
		intent = getIntent();
		sign = intent.getIntExtra("sign", -1);
		where = ""; 
		if(sign == 1){//周边 展览，sign == 1
			title = getString(R.string.list_exhibit_around_title);
			where = "where placetypeid = 3";
		}
		else if(sign == 2){//已收藏
			title = getString(R.string.list_collect_title);
			where = "where collect = 1";
		}
		else if(sign == 3){//所有 展览
			title = getString(R.string.list_exhibit_all_title);
			where = "where placetypeid = 1";
			setImg(R.id.img_line, R.drawable.list_exhibit_type_line, 2, -1, Conf.LINEAR_LAYOUT, 0, 15, 0, 15).setVisibility(View.VISIBLE);
			ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
			// The room tab is built in its pressed state to match boolClick = true.
			txt_room = setTxt(-1, R.color.white, R.string.list_exhibit_all_room, R.drawable.list_exhibit_type_bg_press, 30, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Conf.LINEAR_LAYOUT, true);
			txt_name = setTxt(-1, R.color.white, R.string.list_exhibit_all_name, R.drawable.list_exhibit_type_bg, 30, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Conf.LINEAR_LAYOUT, true);
			txt_room.setLayoutParams(setParams.setLLLP(sw / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
			txt_name.setLayoutParams(setParams.setLLLP(sw / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
			setPadding(txt_room, 0, 7, 0, 7);
			setPadding(txt_name, 0, 7, 0, 7);
			txt_room.setOnClickListener(onRoomClick);
			txt_name.setOnClickListener(onNameClick);
			ll_btn.addView(txt_room);
			ll_btn.addView(txt_name);
			// Runs before the first query, so every place has an a_z letter before the name tab
			// sorts on it.
			addSpellData();
		}
		else if(sign == 4){//周边展品
			parentId = intent.getStringExtra("parentid");
			title = intent.getStringExtra("title");
			where = "where placetypeid = 2 and parentid = ?";
			whereArgs = new String[]{parentId};
		}
	}
		
	private void getDB(String sql){
		getDB(sql, null);
	}
	
	/**
	 * Shared reload: empties the lists, runs the query, stores its row count in count, which
	 * addData loops over, and closes the cursor.
	 */
	private void getDB(String sql, String[] args){
		clear();
		c = db.rawQuery(sql, args);
		count = c.getCount();
		addData(c);
		c.close();
	}
	
	private void clear(){
		arrId.clear();
		arrIcon.clear();
		arrCollect.clear();
		arrTitle.clear();
	}
	
	/**
	 * Reads count rows, so count must already hold this cursor's row count. When the language is
	 * "chn", the title comes from GetSqlStr.getSqlName; otherwise it comes from the english
	 * column.
	 */
	private void addData(Cursor cursor){
		for(int i = 0; i < count; i++){
			cursor.moveToPosition(i);
			arrId.add(cursor.getString(cursor.getColumnIndex("placeid")));
			arrIcon.add(cursor.getString(cursor.getColumnIndex("icon_imageid")));
			arrCollect.add(cursor.getString(cursor.getColumnIndex("collect")));
			if(language.equals("chn"))
				arrTitle.add(GetSqlStr.getSqlName(cursor));
			else arrTitle.add(GetSqlStr.getSqlNameEn(cursor, "english"));
		}
	}
	
	/**
	 * Replaces only the collect flags and leaves the ids, icons and titles as they were.
	 */
	private void getCollectDB(String sql){
		arrCollect.clear();
		c = db.rawQuery(sql, null);
		count = c.getCount();
		for(int i = 0; i < count; i++){
			c.moveToPosition(i);
			arrCollect.add(c.getString(c.getColumnIndex("collect")));
		}
		c.close();
	}
	
	private void initUI(){
		setTxt(R.id.txt_title, R.color.white, title, R.drawable.title_bg, 35, LinearLayout.LayoutParams.MATCH_PARENT, 70, Conf.LINEAR_LAYOUT, true);
		listView = (ListView) findViewById(R.id.list);
		
		System.out.println(arrIcon);
		myAdapter = new ListExhibitAdapter(cxt, arrId, arrIcon, arrTitle, arrCollect, setSize, bmCache, db);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In mode 3, unless a room is already open, a tap first looks for children of the
				// tapped place. For example, tapping placeid 12 builds " and parentid = 12 and
				// placeid != 12", which lists the places under 12 but not 12 itself.
				if(sign == 3 && !boolReturn){
					parentId = arrId.get(position);
					whereRoom = " and parentid = "+parentId+ " and placeid != "+parentId;
					c = db.rawQuery(sqlDefault + whereRoom + " order by sequence", null);
					count = c.getCount();
					// If there are children, they replace the list, boolReturn is set so back can
					// return, and a new picture task is started for their icons. If there are
					// none, the tapped place opens as an exhibit.
					if(count > 0){
						clear();
						addData(c);
						listViewReset();
						boolReturn = true;
						asyncTaskPic = new AsyncTaskPic();
				    	asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrIcon, false, null, "/tess/api/ips.php?getimageth=");
				    	asyncTaskPic.execute();
					}
					else setIntent(position);
					c.close();
				}
				else{
					setIntent(position);
				}
			}
		});
	}
	
	private View.OnClickListener onRoomClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only when leaving the name tab; tapping the room tab while it is active does
			// nothing.
			if(!boolClick){
				boolClick = true;
				// The room view always opens at the list of rooms, even if a room was open before.
				boolReturn = false;
				txt_room.setBackgroundResource(R.drawable.list_exhibit_type_bg_press);
				txt_name.setBackgroundResource(R.drawable.list_exhibit_type_bg);
				getDB(sqlDefault + where + " order by sequence");
				listViewReset();
			}
		}
	};
	
	private View.OnClickListener onNameClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Switches to the name tab and lists all places with no type filter, sorted by their
			// a_z letter; boolReturn keeps its value.
			if(boolClick){
				boolClick = false;
				txt_room.setBackgroundResource(R.drawable.list_exhibit_type_bg);
				txt_name.setBackgroundResource(R.drawable.list_exhibit_type_bg_press);
				getDB(sqlDefault + " order by a_z");
				listViewReset();
				asyncTaskPic = new AsyncTaskPic();
		    	asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrIcon, false, null, "/tess/api/ips.php?getimageth=");
		    	asyncTaskPic.execute();
			}
		}
	};
	
	/**
	 * Runs after the lists change: it redraws the rows, jumps back to the top and replays the
	 * layout animation.
	 */
	private void listViewReset(){
		myAdapter.notifyDataSetChanged();
		listView.setSelection(0);
    	listView.startLayoutAnimation();
	}
	
	/**
	 * Reuses the intent that started this screen, so its extras, such as sign, go along with the
	 * row's id, title and collect flag to the detail screen.
	 */
	private void setIntent(int position){
		intent.putExtra("id", arrId.get(position));
		intent.putExtra("title", arrTitle.get(position));
		intent.putExtra("collect", arrCollect.get(position));
		intent.setClass(cxt, ExhibitActivity.class);
		cxt.startActivity(intent);
		overridePendingTransition();
	}
	
	private void addSpellData(){
		// Only rows without a_z: a sync replaces changed rows, which clears theirs.
		c = db.rawQuery("select a_z, chinese, english, placeid from place join translation on original = title where a_z is null", null);
		count = c.getCount();
		if(count > 0){
			String a_z = null, chn = null, eng = null, id = null;
			c.moveToFirst();
			a_z = c.getString(c.getColumnIndex("a_z"));
			if(a_z == null) {
				db.beginTransaction();
				cv = new ContentValues();
				for(int i = 0; i < count; i++){
					c.moveToPosition(i); 
					chn = c.getString(c.getColumnIndex("chinese"));
					// The sort key starts from the first character of the Chinese name; a blank
					// one falls back to the first character of the English name.
					a_z = chn.substring(0, 1);
					if(a_z == null || a_z.trim().equals("")){
						eng = c.getString(c.getColumnIndex("english"));
						a_z = eng.substring(0, 1);
					}
					
					id = c.getString(c.getColumnIndex("placeid"));
					// "长" is stored as "C" directly; any other character goes through
					// GetFirstSpell. One ContentValues is reused, with a_z overwritten on each
					// row, and all updates share one transaction.
					if(a_z.equals("长")) cv.put("a_z", "C");
					else cv.put("a_z", GetFirstSpell.converterToFirstSpell(a_z));
					db.update("place", cv, "placeid=?", new String[]{id});
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		c.close();
	}
}
