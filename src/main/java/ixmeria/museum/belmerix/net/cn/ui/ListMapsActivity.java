/*
 * Lists the floor maps ordered by floor, each titled in the chosen language. getDB fills the
 * lists, initUI builds the adapter over the icon and title lists, and only then is the picture
 * task started with that adapter. Tapping a row opens the map screen with that row's image id and
 * title.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ixmeria.museum.belmerix.net.cn.AsyncTaskPic;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.adapter.ListMapsAdapter;

import java.util.ArrayList;

public class ListMapsActivity extends UIActivity{
	private ListView listView;
	private ListMapsAdapter myAdapter;
	private ArrayList<String> arrIcon = new ArrayList<String>(), arrTitle = new ArrayList<String>(), arrBuilding = new ArrayList<String>();
	private AsyncTaskPic asyncTaskPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_maps);
		initParams();
		getDB();
    	initUI();
    	asyncTaskPic = new AsyncTaskPic();
    	asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrIcon, false, null, "/tess/api/ips.php?getimageth=");
    	asyncTaskPic.execute();
    }
	
    private void initParams(){
    	
	}
    
    private void getDB(){
    	// Floor names come through an inner join, so a map without a floor translation is skipped;
    	// the building name comes through a left join.
    	Cursor cursor = db.rawQuery("select map_imageid, t1.english as eng1, t1.chinese as chn1, t2.english as eng2, t2.chinese as chn2 from map join translation as t1 on t1.original = floorname left join translation as t2 on t2.original = buildingname order by floor", null);
    	int count = cursor.getCount();
    	if(count > 0) {
    		for(int i = 0; i < count; i++){
    			cursor.moveToPosition(i);
    			arrIcon.add(cursor.getString(cursor.getColumnIndex("map_imageid")));
    			// "chn" passes both the Chinese and English columns to GetSqlStr.getSqlName; any
    			// other language reads only the English column.
    			if(language.equals("chn")){
    				arrTitle.add(GetSqlStr.getSqlName(cursor, "chn1", "eng1"));
    				arrBuilding.add(GetSqlStr.getSqlName(cursor, "chn2", "eng2"));
    			}
    			else{
    				arrTitle.add(GetSqlStr.getSqlNameEn(cursor, "eng1"));
    				arrBuilding.add(GetSqlStr.getSqlNameEn(cursor, "eng2"));
    			}
    		}
    	}
    	cursor.close();
    }
    
    private void initUI(){
    	setTxt(R.id.txt_title, R.color.white, R.string.list_maps_title, R.drawable.title_bg, 35, LinearLayout.LayoutParams.MATCH_PARENT, 70, Conf.LINEAR_LAYOUT, true);
    	
    	listView = (ListView) findViewById(R.id.list);
    	myAdapter = new ListMapsAdapter(cxt, arrIcon, arrTitle, setSize, bmCache);
    	listView.setAdapter(myAdapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The image id and title are read at the tapped position, so arrIcon and arrTitle
				// must stay in the order the adapter shows.
				intent.putExtra("imageid", arrIcon.get(position));
				intent.putExtra("title", arrTitle.get(position));
				intent.setClass(cxt, MapActivity.class);
				cxt.startActivity(intent);
				overridePendingTransition();
			}
		});
    }
}
