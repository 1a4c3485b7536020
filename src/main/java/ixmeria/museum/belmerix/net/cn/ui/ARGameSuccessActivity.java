/*
 * Shows the images of the AR targets flagged as treasures in six fixed image slots. onCreate calls
 * initParams before initUI because initUI sizes its loop by the names initParams collects: each ar
 * row with treasure=1 adds its tagimageid1 plus ".png". initUI fills one slot per name with a
 * cached bitmap, framed and square at a third of the screen width. It then shrinks the remaining
 * slots to 0x0 and hides them.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;

/**
 * All visited treasures screen
 *
 */
public class ARGameSuccessActivity extends UIActivity {

	private ImageView ivFrame;
	private LinearLayout llInfo;
	private TextView info;
	private TextView info2;
	/**
	 * ivs and ids are parallel: slot i is the view whose id is ids[i], filled in order.
	 */
	private ImageView ivs[] = new ImageView[6];
	private int ids[] = { R.id.ib1, R.id.ib2, R.id.ib3, R.id.ib4, R.id.ib5,
			R.id.ib6 };
	private ArrayList<String> arImageNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ar_game_success);
		initParams();
		initUI();
	}

	private void initParams() {
		Cursor c = db.rawQuery(
				"select tagimageid1 from ar where treasure = 1", null);
		if (c.getCount() > 0) {
			// A new cursor sits before the first row, so moveToNext visits every row starting from
			// the first.
			while (c.moveToNext()) {
				arImageNames.add(c.getString(c.getColumnIndex("tagimageid1"))
						+ ".png");
			}
		}
		c.close();
	}

	private void initUI() {
		setTxt(R.id.txt_title, R.color.white, R.string.ar_game_title,
				R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		ivFrame = (ImageView) findViewById(R.id.ibFrame);
		ivFrame.setLayoutParams(setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, setSize.getH(15)));
		llInfo = (LinearLayout) findViewById(R.id.llInfo);
		llInfo.setPadding(0, 0, 0, setSize.getH(100));
		info = (TextView) findViewById(R.id.info1);
		info.setTextSize(DisplayUtil.px2sp(cxt, 30));
		info2 = (TextView) findViewById(R.id.info2);
		info2.setTextSize(DisplayUtil.px2sp(cxt, 27));

		int i = 0;
		for (; i < arImageNames.size(); i++) {
			ivs[i] = (ImageView) findViewById(ids[i]);
			ivs[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs[i].setImageBitmap(bmCache.getBitmap(arImageNames.get(i), cxt));
			ivs[i].setBackgroundResource(R.drawable.image_frame_3);
			ivs[i].setLayoutParams(setParams.setLLLP(sw / 3,
					sw / 3));
		}
		// count starts at the number of filled slots and walks through the unused ones; with 4
		// names the loop runs twice and hides ib5 and ib6 at indexes 4 and 5.
		int count = arImageNames.size();
		if (count < 6) {
			for (i = 0; i < 6 - arImageNames.size(); i++, count++) {
				ivs[count] = (ImageView) findViewById(ids[count]);
				ivs[count].setLayoutParams(setParams.setLLLP(0, 0));
				ivs[count].setVisibility(View.INVISIBLE);
			}
		}
	}

}
