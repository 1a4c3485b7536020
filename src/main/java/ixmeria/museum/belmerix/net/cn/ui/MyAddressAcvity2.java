/*
 * Shows the map image for the mapid in the intent, with a place overlay taken from the place table
 * by placeid, and makes that overlay blink once a second. setmap runs the two queries, sizes both
 * images to the screen width, and starts the blink loop on handler. onDestroy ends the loop.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.db.DBSearch;
import cn.net.belmerix.expo.db.MapBean;
import cn.net.belmerix.expo.db.MyDatabase;

import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;
import java.util.List;

public class MyAddressAcvity2 extends BaseActivity implements Runnable{

	private TextView title_text;
	private String title;
	private int placeid;
	private String mapid;
	private DBSearch dbSearch;
	private List<MapBean> list;
	private ImageView im1;
	private ImageView im2;
	private Intent intent;
	private String imageid2;
	private Boolean im2Toggle = true;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaddress);
		// The handler must exist before setmap, because setmap posts the blink loop to it.
		handler = new Handler();

		initview();
		setmap();

	}
	private void initview(){

		findViewById(R.id.btn_Commit_title).setVisibility(View.GONE);
		title_text = (TextView) findViewById(R.id.title_text);
		im1 = (ImageView)findViewById(R.id.im1);
		im2 = (ImageView)findViewById(R.id.im2);
		intent = getIntent();
		title = intent.getStringExtra("title");
		placeid = intent.getIntExtra("placeid", 0);
		mapid = intent.getStringExtra("mapid");
		title_text.setText(title);
	}
	private void setmap(){

		dbSearch = new DBSearch(this);
		list = new ArrayList<MapBean>();
		// A missing mapid extra becomes the string "null" through String.valueOf, so no map row
		// matches and both images are skipped.
		String sql = "select * from map where mapid = "+DatabaseUtils.sqlEscapeString(String.valueOf(mapid));
		list = dbSearch.getMapBeans(sql);
		System.out.println("List:"+list);
		if (list.size() > 0) {
			loadImageSrc(im1, "" + list.get(0).getMap_imageid());

			resetImageSize(im1,
					Variable.ScreenWidth, 1363,
					1149);
		}
		// placeid is 0 when the extra is missing. If several rows match, the loop keeps the last
		// one's imageid2.
		String sql2 = "select * from place where placeid = "+placeid;

		Cursor cursor =  MyDatabase.getInstance(this).rawQuery(sql2, null);
		while (cursor.moveToNext()) {
			imageid2 = cursor.getString(cursor.getColumnIndexOrThrow("imageid2"));
			System.out.println(imageid2);
		}
		cursor.close();
		System.out.println(sql2);
		System.out.println("List2:"+list);

		// The overlay is only loaded when the map row exists; imageid2 comes from the last
		// matching place row.
		if (list.size() > 0) {
			loadImageSrc(im2, imageid2);

			resetImageSize(im2,
					Variable.ScreenWidth, 1363,
					1149);
		}
		// This starts the loop. The first run hides the overlay at once, and later runs alternate
		// between showing and hiding it.
		handler.post(this);

	}
	public void resetImageSize(ImageView image, int width,int originalWidth, int originalHeight) {
		// Keeps the 1363:1149 ratio at the given width. For example, 720 gives 1149*720/1363 =
		// 606.9, which is truncated to 606.
		int h = (int) ((float) originalHeight * width / originalWidth);
		Log.i(this.getClass().getSimpleName(), "width:" + width + " height:"+ h);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, h);
		image.setLayoutParams(params);
	}


	@Override
	public void run() {
		// blink the position marker
		if (im2Toggle) {
			im2.setVisibility(View.GONE);
			im2Toggle = false;
		}else {
			im2.setVisibility(View.VISIBLE);
			im2Toggle = true;
		}
		// Rescheduling every 1000 ms keeps the loop going until onDestroy removes it.
		handler.postDelayed(this, 1000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink loop, which would otherwise keep the closed screen running.
		handler.removeCallbacks(this);
	}


}
