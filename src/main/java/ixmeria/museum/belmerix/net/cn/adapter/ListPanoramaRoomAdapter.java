/*
 * Supplies rows for the room list inside a panorama, each a framed picture and a fixed-width
 * caption whose background colour cycles through three colours by position. The constructor takes
 * captions before image keys, the reverse of ListPanoramaAdapter's order. Rows are reused through
 * a ViewHolder tag, and picture, caption and background colour are set on every call.
 */
package ixmeria.museum.belmerix.net.cn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.ArrayList;

/**
 * 全景展览内部列表的Adapter
 *
 */
public class ListPanoramaRoomAdapter extends BaseAdapter{
	private ArrayList<String> imageArray;
	private ArrayList<String> strArray;
	private Context cxt;
	private SetSize setSize;
	private BitmapCache bmCache;
	/**
	 * Read by position % 3, so rows repeat white, green, blue.
	 */
	private int[] colors={R.color.list_white,R.color.list_green,R.color.list_blue};
	
	public ListPanoramaRoomAdapter(Context cxt,ArrayList<String> strArray,ArrayList<String> imageArray,SetSize setSize,BitmapCache bmCache){
		this.cxt = cxt;
		this.strArray = strArray;
		this.imageArray = imageArray;
		this.setSize = setSize;
		this.bmCache = bmCache;
		bmCache.setIcon(R.drawable.camera_1);
	}
	
	@Override
	public int getCount() {
		// strArray sets the count; imageArray must be at least as long.
		return strArray.size();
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
			convertView = inflater.inflate(R.layout.list_panorama_room, null);
			
			holder = new ViewHolder();
			holder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
			// The caption gets a fixed width of setSize.getW(250) and the full row height.
			holder.txt_name.setLayoutParams(
					new LinearLayout.LayoutParams(setSize.getW(250), LinearLayout.LayoutParams.FILL_PARENT));
			holder.txt_name.setTextColor(cxt.getResources().getColor(R.color.white));
			holder.txt_name.setTextSize(DisplayUtil.px2sp(cxt, 33));
			holder.img_pic = (ImageView)convertView.findViewById(R.id.img_pic);
			holder.img_pic.setBackgroundResource(R.drawable.frame_3);
			holder.img_pic.setLayoutParams(
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,setSize.getW(200)));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The key is the image entry with "s" appended.
		holder.img_pic.setImageBitmap(bmCache.getBitmap(imageArray.get(position)+"s", cxt));
		holder.txt_name.setText(strArray.get(position));
		//设置TextView的背景颜色
		holder.txt_name.setBackgroundColor(cxt.getResources().getColor(colors[position%3]));
		return convertView;
	}
	static class ViewHolder{
		private ImageView img_pic;
		private TextView txt_name;
	}
}
