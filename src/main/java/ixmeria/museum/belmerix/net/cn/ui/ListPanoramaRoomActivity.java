/*
 * Lists the halls that have panoramas, in tour order, each with a thumbnail, and opens
 * ListPanoramaActivity for the chosen hall. getDB fills the parallel lists arrId, arrStr and
 * arrImage, and initUI builds the adapter over them. AsyncTaskPic is then given that adapter and
 * arrImage to load thumbnails, so the calls in onCreate must keep this order.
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
import ixmeria.museum.belmerix.net.cn.adapter.ListPanoramaRoomAdapter;

import java.util.ArrayList;

public class ListPanoramaRoomActivity extends UIActivity {
	private String placeid, placeName, placetypeid;
	private ArrayList<String> arrId = new ArrayList<String>();
	private ArrayList<String> arrStr = new ArrayList<String>();
	private ArrayList<String> arrImage = new ArrayList<String>();
	private ListPanoramaRoomAdapter myAdapter;
	private ListView listView;
	private AsyncTaskPic asyncTaskPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_panorama_room);

		getDB();

		initUI();

		asyncTaskPic = new AsyncTaskPic();
		
		asyncTaskPic.setParams(cxt, pre, myAdapter, bmCache, arrImage, false, null, "/tess/api/ips.php?getimageth=");
		
		asyncTaskPic.execute();

	}

	private void getDB() {
		// If several rows match, the loop leaves placetypeid holding the last one.
		Cursor c = db.rawQuery("select placetypeid from placetype where placetype = 'hall'", null);
		if (c.getCount()>0){
			while(c.moveToNext()){
				placetypeid = c.getString(c.getColumnIndex("placetypeid"));
			}
		}
		c.close();
		
		// placetypeid is concatenated into the SQL. If no hall type was found it is null, so the
		// condition reads "= null", which SQLite never treats as true, and no halls are listed.
		c = db.rawQuery("select place.placeid, chinese, english from place "
				+ "join translation on original = title "
				+ "join tourstop on tourstop.placeid = place.placeid where placetypeid = " + placetypeid
				+ " order by tourstop.sequence asc", null);
		if (c.getCount() > 0) {
			
			while (c.moveToNext()) {
					this.placeid = c.getString(c.getColumnIndex("placeid"));
					if (language.equals("chn")) {
						placeName = GetSqlStr.getSqlName(c);
					} else {
						placeName = GetSqlStr.getSqlNameEn(c, "english");
					}
					
					// only list halls that have a panorama
					if (!placeName.equals("")) {
						// The inner query looks at child places of this hall (place.parentid equal
						// to its id), the same parentid filter ListPanoramaActivity uses for its
						// list.
						Cursor c2 = db.rawQuery("select imageid_equirect from place " + "join panorama on panorama.placeid = place.placeid "
								+ "where place.parentid = " + placeid, null);

						if (c2.getCount() > 0) {

							// Only the first returned panorama's image becomes the hall's
							// thumbnail, and the query has no ORDER BY.
							c2.moveToFirst();

							// The three lists grow together only here, keeping one index per hall
							// for the adapter and the click handler.
							arrId.add(placeid);
							arrStr.add(placeName);
							arrImage.add(c2.getString(c2.getColumnIndex("imageid_equirect")));

						}
						c2.close();
						
					}
					
			}
		}

		c.close();
	}

	private void initList() {
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(myAdapter = new ListPanoramaRoomAdapter(cxt, arrStr, arrImage,setSize, bmCache));
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView.setSelector(R.drawable.selector);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The extras parentid and title are exactly the ones ListPanoramaActivity reads in
				// initParams.
				intent = ListPanoramaRoomActivity.this.getIntent();
				intent.putExtra("parentid", arrId.get(position));
				intent.putExtra("title", arrStr.get(position));
				intent.setClass(cxt, ListPanoramaActivity.class);
				cxt.startActivity(intent);
				ListPanoramaRoomActivity.this.overridePendingTransition();

			}
		});
	}

	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, R.string.list_panorama_room_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);

		initList();
	}
}
