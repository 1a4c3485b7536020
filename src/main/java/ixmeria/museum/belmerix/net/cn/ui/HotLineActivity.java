/*
 * Shows contact details (two phone numbers, email, website and an address) read from the first row
 * of a query joining hotline with translation, and turns a tap on each entry into a dial, mail,
 * browser or map intent. onCreate runs initParams, which fills values from the cursor and closes
 * it. If a row was found, initUI and then mid lay out the five text views from values; otherwise a
 * dialog is shown. The touch listener swaps each view's background on press and release and
 * launches the matching intent on release.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;

public class HotLineActivity extends UIActivity
{
	private LinearLayout ll_txt;
	private int getH, getW;
	/**
	 * After mid has run, this holds the last icon it built, the map icon, which onDestroy
	 * detaches.
	 */
	private Drawable backgroundDrawable;
	private int[] llIds = { R.id.ll_phone, R.id.ll_email, R.id.ll_http, R.id.ll_map };
	private LinearLayout[] layouts = new LinearLayout[llIds.length];
	/**
	 * The order matches values indexes 0 to 4 and the drawables array, and onTouch addresses
	 * textViews by these same positions.
	 */
	private int[] txtIds = { R.id.txt_phone1, R.id.txt_phone2, R.id.txt_email, R.id.txt_http, R.id.txt_map };
	private TextView[] textViews = new TextView[txtIds.length];
	/**
	 * Entry i holds the value of query column indexs[i]; only entries 0 to 4 are shown, one per
	 * text view.
	 */
	private String[] values = new String[8];
	/**
	 * ch2 is the translated address and ch1 the translated name, the only two entries whose text
	 * depends on the language setting.
	 */
	private String[] indexs = new String[] { "phone1", "phone2", "email", "website", "ch2", "ch1", "lat", "lon" };
	private int drawables[] = new int[] { R.drawable.hotline_phone, R.drawable.hotline_phone, R.drawable.hotline_email, R.drawable.hotline_http, R.drawable.hotline_map };

	private Uri uri;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (backgroundDrawable != null)
		{
			backgroundDrawable.setCallback(null);
		}
		if (c != null || !c.isClosed())
		{
			c.close();
			c = null;
		}
		// 回收bitmap
		release(bm);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotline);
		initParams();
		// count is the cursor row count set by initParams; with zero rows no views are laid out
		// and only the dialog appears.
		if (count > 0)
		{
			initUI();
		}
		else
		{
			MyDialog.dialogSimple(cxt, getString(R.string.dialog_not_info), true, false, null).show();
		}
	}

	private void initParams()
	{
		cxt = this;
		// The inner join on the name drops hotline rows whose name has no translation, while the
		// left join keeps rows without an address translation, leaving ch2 and eng2 null.
		c = db.rawQuery("select lon, lat, phone1, phone2, website, email, t1.chinese as ch1, t2.chinese as ch2, t1.english as eng1, t2.english as eng2 from hotline join translation as t1 on t1.original = hotline.name left join translation as t2 on t2.original = hotline.address", null);
		count = c.getCount();
		if (count > 0)
		{
			c.moveToFirst();
			// This local count shadows the field, so the field keeps the row count that onCreate
			// tests.
			int count = values.length;
			for (int i = 0; i < count; i++)
			{
				// For positions 4 and 5, language picks the GetSqlStr helper: with "chn" it is
				// given the translated alias and its English column, otherwise only the English
				// column.
				if (i == 4)
				{
					if (language.equals("chn"))
					{
						values[i] = GetSqlStr.getSqlName(c, indexs[i], "eng2");
					}
					else
					{
						values[i] = GetSqlStr.getSqlNameEn(c, "eng2");
					}
				}
				else if (i == 5)
				{
					if (language.equals("chn"))
					{
						values[i] = GetSqlStr.getSqlName(c, indexs[i], "eng1");
					}
					else
					{
						values[i] = GetSqlStr.getSqlNameEn(c, "eng1");
					}
				}
				else
				{
					// getString returns null for a NULL column; mid later hides any view whose
					// value is null.
					values[i] = c.getString(c.getColumnIndex(indexs[i]));
				}
			}
		}
		// The cursor is no longer needed here, because every value later code uses has been copied
		// into values.
		c.close();
	}

	private void initUI()
	{
		setTxt(R.id.txt_title, R.color.white, R.string.hotline_title, R.drawable.title_bg, 35, -1, 70, Conf.LINEAR_LAYOUT, true);
		setImg(R.id.img, R.drawable.hotline_image, -1, 360, Conf.LINEAR_LAYOUT);
		setImg(R.id.img_frame, R.drawable.frame_down, -1, 20, Conf.LINEAR_LAYOUT);
		mid();
	}

	private void mid()
	{
		// 内容界面
		ll_txt = (LinearLayout) findViewById(R.id.ll_txt);
		// The area's height is sh minus the scaled 450, which equals the 70 + 360 + 20 heights
		// that initUI gives the title, image and frame.
		ll_txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, sh - setSize.getH(450)));
		// The count field is reused here only as a loop bound, overwriting the row count.
		count = layouts.length;
		LLLP = setParams.setLLLP(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < count; i++)
		{
			layouts[i] = (LinearLayout) findViewById(llIds[i]);
			layouts[i].setLayoutParams(LLLP);
		}

		count = textViews.length;
		getH = setSize.getH(67);
		getW = setSize.getW(getH, 70, 67);
		int offset = setSize.getW(10);
		for (int i = 0; i < count; i++)
		{
			textViews[i] = (TextView) findViewById(txtIds[i]);
			textViews[i].setOnTouchListener(onTouch);
			textViews[i].setTextColor(getResources().getColor(R.color.white));
			textViews[i].setTextSize(DisplayUtil.px2sp(cxt, 28));
			textViews[i].setPadding(offset, 0, 0, 0);
			textViews[i].setText(" " + values[i]);
			textViews[i].setBackgroundResource(R.drawable.hotline_txt_bg);
			backgroundDrawable = getResources().getDrawable(drawables[i]);
			// setCompoundDrawables draws with the drawable's own bounds, so the icon size must be
			// set before the call.
			backgroundDrawable.setBounds(0, 0, getW, getH);
			textViews[i].setCompoundDrawables(backgroundDrawable, null, null, null);
			LLLP = setParams.setLLLPs(450, 85);
			LLLP.topMargin = offset;
			LLLP.bottomMargin = offset;


			// When a second phone number exists, both phone views get width 225 instead of 450, so
			// each takes half a row.
			if ((i == 0 || i == 1) && (values[1] != null && !values[1].equals(" ")))
			{
				LLLP = setParams.setLLLPs(225, 85);
			}
			textViews[i].setLayoutParams(LLLP);

			// A single space counts as empty, just like null, so such entries are hidden with GONE
			// and take no space.
			if (values[i] != null && !values[i].equals(" "))
			{
				textViews[i].setVisibility(View.VISIBLE);
			}
			else
			{
				textViews[i].setVisibility(View.GONE);
			}
		}
	}

	private View.OnTouchListener onTouch = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning true below consumes every event, so the press look and the launch both
			// rely on this down and up pair alone.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				switch (v.getId())
				{
					case R.id.txt_phone1:
						textViews[0].setBackgroundResource(R.drawable.hotline_txt_bg_press);
						break;
					case R.id.txt_phone2:
						textViews[1].setBackgroundResource(R.drawable.hotline_txt_bg_press);
						break;
					case R.id.txt_email:
						textViews[2].setBackgroundResource(R.drawable.hotline_txt_bg_press);
						break;
					case R.id.txt_http:
						textViews[3].setBackgroundResource(R.drawable.hotline_txt_bg_press);
						break;
					case R.id.txt_map:
						textViews[4].setBackgroundResource(R.drawable.hotline_txt_bg_press);
						break;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				switch (v.getId())
				{
					case R.id.txt_phone1:
						uri = Uri.parse("tel:" + values[0]);
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still places the call.
						intent = new Intent(Intent.ACTION_DIAL, uri);// 转换到拨号界面
						startActivity(intent);
						overridePendingTransition();
						textViews[0].setBackgroundResource(R.drawable.hotline_txt_bg);
						break;
					case R.id.txt_phone2:
						uri = Uri.parse("tel:" + values[1]);
						intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
						overridePendingTransition();
						textViews[1].setBackgroundResource(R.drawable.hotline_txt_bg);
						break;
					case R.id.txt_email:
						uri = Uri.parse("mailto:" + values[2]);
						// startActivity throws when no app handles mailto, and the catch turns
						// that into a toast.
						try
						{
							intent = new Intent(Intent.ACTION_SENDTO, uri);
							startActivity(intent);
							overridePendingTransition();
						}
						catch (Exception e)
						{
							Toast.makeText(cxt, getString(R.string.toast_not_email), Toast.LENGTH_SHORT).show();
						}
						textViews[2].setBackgroundResource(R.drawable.hotline_txt_bg);
						break;
					case R.id.txt_http:
						// An address with its own scheme (http://, https://) opens as given.
						uri = Uri.parse(values[3].contains("://") ? values[3] : "http://" + values[3]);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						overridePendingTransition();
						textViews[3].setBackgroundResource(R.drawable.hotline_txt_bg);
						break;
					case R.id.txt_map:
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + values[4]));
						System.out.println(values[4]);
						startActivity(intent);
						overridePendingTransition();
						textViews[4].setBackgroundResource(R.drawable.hotline_txt_bg);
						break;
				}
			}
			return true;
		}
	};

	/**
	 * Loads a drawable by resource id through cxt.
	 */
	public Drawable getBg(int id)
	{
		return cxt.getResources().getDrawable(id);
	}
}
