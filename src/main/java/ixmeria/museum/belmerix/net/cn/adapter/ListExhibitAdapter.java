/*
 * Supplies rows for an exhibit collection list, each with a thumbnail, a title and a collect
 * toggle, built from four parallel lists read at the same position. The constructor builds two
 * layout-parameter objects that every inflated row shares. getView fills a recycled ViewHolder row
 * and then attaches a fresh click listener to its collect button. A tap flips the icon and hands
 * the new flag, the position, the id and flag lists, the database and a toast string to
 * SetCollect.setCollect. arrIcon sets the row count, so the other three lists must be at least as
 * long.
 */
package ixmeria.museum.belmerix.net.cn.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetCollect;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.ArrayList;

/**
 * 展品个人藏品的列表的Adapter
 */
public class ListExhibitAdapter extends BaseAdapter{
	private ArrayList<String> arrIcon = new ArrayList<String>();
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private ArrayList<String> arrCollect = new ArrayList<String>();
	private ArrayList<String> arrId = new ArrayList<String>();
	private ContentValues cv;
	private Context cxt;
	private BitmapCache bmCache;
	private SetSize setSize;
	private LinearLayout.LayoutParams LLLP,LLLPCollect;
	/**
	 * w is used twice in the constructor: first as the 130-unit icon side, then overwritten with
	 * the 80-unit button side.
	 */
	private int w,offset;
	private SQLiteDatabase db;

	public ListExhibitAdapter(Context cxt,ArrayList<String> arrId,ArrayList<String> arrIcon,
			ArrayList<String> arrTitle,ArrayList<String> arrCollect,SetSize setSize,BitmapCache bmCache,SQLiteDatabase db) {
		this.cxt = cxt;
		this.arrIcon = arrIcon;
		this.arrTitle = arrTitle;
		this.bmCache = bmCache;
		this.setSize = setSize;
		this.arrCollect = arrCollect;
		this.arrId = arrId;
		this.db = db;
		
		//图标和收藏按钮的布局参数
		w = setSize.getW(130);
		offset = setSize.getW(5);
		// This single instance is applied to the icon of every inflated row.
		LLLP = new LinearLayout.LayoutParams(w, w);
		LLLP.setMargins(offset, setSize.getW(8), offset,offset);
		// LLLP has already taken the 130-unit value, so overwriting w here only affects
		// LLLPCollect.
		w = setSize.getW(80);
		LLLPCollect = new LinearLayout.LayoutParams(w, w);
		
		bmCache.setIcon(R.drawable.icon_small);
	}

	@Override
	public int getCount() {
		// The count comes from arrIcon alone.
		return arrIcon.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_exhibit, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.img_icon);
			holder.icon.setBackgroundResource(R.drawable.frame_1);
			holder.icon.setLayoutParams(LLLP);
			holder.txt = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txt.setLayoutParams(new LinearLayout.LayoutParams(setSize.getW(310), LinearLayout.LayoutParams.FILL_PARENT));
			holder.txt.setTextColor(cxt.getResources().getColor(R.color.white));
			holder.txt.setTextSize(DisplayUtil.px2sp(cxt, 30));
			holder.collect = (ImageView)convertView.findViewById(R.id.img_collect);
			holder.collect.setLayoutParams(LLLPCollect);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The cache key is the icon entry with "s" appended; an entry "x" is looked up as "xs".
		holder.icon.setImageBitmap(bmCache.getBitmap(arrIcon.get(position)+"s", cxt));
		holder.txt.setText(arrTitle.get(position));
		// "0" means not collected. Any other value shows the collected icon.
		if(arrCollect.get(position).equals("0")){//没收藏
			holder.collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_list_off, cxt));
		}else{//已收藏
			holder.collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_list_on, cxt));
		}
		
		// The listener is attached again on every call. Otherwise a recycled button would keep the
		// listener and position of the row it showed before.
		setCollectOnClick(holder,position);
		return convertView;
	}

	//收藏按钮点击监听和收藏方法
	private void setCollectOnClick(final ViewHolder holder,final int position) {
		holder.collect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is read from arrCollect at tap time rather than captured when the row
				// was bound, so the branch follows the list's current value.
				if(arrCollect.get(position).equals("0")){//没收藏
					holder.collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_list_on, cxt));
					// The new flag "1" and R.string.toast_add go to SetCollect together with the
					// position, so arrId and arrCollect must still line up with the rows shown.
					SetCollect.setCollect("1",cxt, cv, db, arrId, arrCollect, position,R.string.toast_add);
				}else{//已收藏
					holder.collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_list_off, cxt));
					SetCollect.setCollect("0",cxt, cv, db, arrId, arrCollect, position,R.string.toast_un_add);
				}
			}
		});
		
	}

	static class ViewHolder{
		ImageView icon,collect;
		TextView txt;
	}
}
