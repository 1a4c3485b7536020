/*
 * Supplies rows for a list of information titles, each showing an icon and its title, with the
 * icon and text colour chosen by a parallel read-flag list. strArray sets the row count and
 * readArray is read at the same position, so readArray must be at least as long. Rows are reused
 * through a ViewHolder kept as the view's tag. Sizing runs only when a row is first inflated,
 * while text, icon and colour are set again on every call.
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

/**
 * 信息列表Adapter
 */
public class InfoListAdapter extends BaseAdapter{
	private Context cxt;
	private ArrayList<String> strArray;
	private ArrayList<String> readArray;
	private BitmapCache bmCache;
	private SetSize setSize;
	private int iconHeight;
	private int iconWidth;
	/**
	 * Rebuilt each time a new row is inflated, so each icon gets its own instance instead of
	 * sharing one.
	 */
	private LinearLayout.LayoutParams LLLP;
	
	public InfoListAdapter(Context mContext,ArrayList<String> strArray,ArrayList<String> readArray,BitmapCache bmCache,SetSize setSize){
			cxt = mContext;
			this.strArray = strArray;
			this.readArray = readArray;
			this.bmCache = bmCache;
			this.setSize = setSize;
			// The icon size is computed once and shared by every row. iconWidth takes the height just
			// computed, so these two lines must keep this order.
			iconHeight = setSize.getH(80);
			iconWidth = setSize.getW(iconHeight, 80.0f, 80.0f);
	}
	
	@Override
	public int getCount() {
		// Only strArray decides the count; a shorter readArray makes getView throw at the missing
		// position.
		return strArray.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object or stable id is exposed here; row data lives only in the lists passed to
		// the constructor.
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
			convertView = inflater.inflate(R.layout.list_info, null);
			
			holder = new ViewHolder();
			holder.tv = (TextView)convertView.findViewById(R.id.tv);
			holder.tv.setTextColor(cxt.getResources().getColor(R.color.white));
			holder.tv.setTextSize(DisplayUtil.px2sp(cxt, 30));
			holder.ll = (LinearLayout)convertView.findViewById(R.id.ll);
			// Each row's container gets a fixed height of setSize.getH(130), set once per inflated
			// view.
			holder.ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, setSize.getH(130)));
			holder.iv = (ImageView)convertView.findViewById(R.id.iv);
			// This image only matters until the read check below, which sets the icon again on
			// every call.
			holder.iv.setImageBitmap(bmCache.getBitmap(R.drawable.information_list_icon, cxt));
			LLLP = new LinearLayout.LayoutParams(
					iconWidth, iconHeight);
			LLLP.setMargins(setSize.getW(20), 0, setSize.getH(20), 0);
			holder.iv.setLayoutParams(LLLP);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.tv.setText(strArray.get(position));
		
		// Only the exact string "1" counts as read, giving the second icon and grey text. Any
		// other value, such as "0", gives the default icon and white text. Both branches set both
		// properties because a recycled row still carries the previous row's look. A null entry
		// throws here.
		if(readArray.get(position).equals("1")){
			
			holder.iv.setImageBitmap(bmCache.getBitmap(R.drawable.information_list_icon_2, cxt));
			holder.tv.setTextColor(cxt.getResources().getColor(R.color.grey));
		}else{
			holder.iv.setImageBitmap(bmCache.getBitmap(R.drawable.information_list_icon, cxt));
			holder.tv.setTextColor(cxt.getResources().getColor(R.color.white));
		}
		return convertView;
	}
	static class ViewHolder{
		private ImageView iv;
		private TextView tv;
		private LinearLayout ll;
	}
}
