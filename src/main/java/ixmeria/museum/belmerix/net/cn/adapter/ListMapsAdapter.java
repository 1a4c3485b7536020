/*
 * Supplies rows for a list of map entries, each with a square thumbnail and a title taken from two
 * parallel lists. The constructor sizes one set of icon layout parameters that all rows share.
 * getView reuses rows through a ViewHolder tag and sets only the bitmap and title on each call. It
 * inflates the same row layout as the exhibit list but uses only its icon and name views.
 */
package ixmeria.museum.belmerix.net.cn.adapter;

import android.content.Context;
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
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.ArrayList;

public class ListMapsAdapter extends BaseAdapter{
	private ArrayList<String> arrIcon = new ArrayList<String>();
	private ArrayList<String> arrTitle = new ArrayList<String>();
	private Context cxt;
	private BitmapCache bmCache;
	/**
	 * w and offset are read only while the constructor builds LLLP.
	 */
	private int w,offset;
	private LinearLayout.LayoutParams LLLP;
	
	public ListMapsAdapter(Context cxt,ArrayList<String> arrIcon,ArrayList<String> arrTitle,SetSize setSize,BitmapCache bmCache){
		this.cxt = cxt;
		this.arrIcon = arrIcon;
		this.arrTitle = arrTitle;
		this.bmCache = bmCache;
		
		//图片的边长
		w = setSize.getW(130);
		//间距的边长
		offset = setSize.getW(5);
		//实例化图片布局参数
		LLLP = new LinearLayout.LayoutParams(w, w);
		// Left and bottom margins use the 5-unit offset, the top uses 8 units and the right uses
		// 12 units, leaving more room before the title.
		LLLP.setMargins(offset, setSize.getW(8), setSize.getW(12), offset);
		bmCache.setIcon(R.drawable.icon_map);
	}

	@Override
	public int getCount() {
		// arrIcon sets the count, so arrTitle must be at least as long.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_exhibit, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.img_icon);
			// Every inflated icon shares the one LLLP built in the constructor.
			holder.icon.setLayoutParams(LLLP);
			holder.txt = (TextView)convertView.findViewById(R.id.txt_name);
			// The title takes the row's remaining space in both directions.
			holder.txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			holder.txt.setTextColor(cxt.getResources().getColor(R.color.white));
			holder.txt.setTextSize(DisplayUtil.px2sp(cxt, 30));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The thumbnail key is the icon entry with "s" appended.
		holder.icon.setImageBitmap(bmCache.getBitmap(arrIcon.get(position)+"s", cxt));
		holder.txt.setText(arrTitle.get(position));
		return convertView;
	}
	
	static class ViewHolder{
		ImageView icon;
		TextView txt;
	}
}
