/*
 * Supplies rows for a panorama list, each row a framed picture with a caption over a background
 * drawable, from parallel image-key and caption lists. Rows are inflated once and then reused
 * through a ViewHolder tag. Styling happens only at inflation, and each call sets just the bitmap
 * and the caption.
 */
package ixmeria.museum.belmerix.net.cn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.ArrayList;

/**
 * 全景展览列表的Adapter
 */
public class ListPanoramaAdapter extends BaseAdapter{
	private ArrayList<String> imageArray;
	private ArrayList<String> strArray;
	private Context cxt;
	private SetSize setSize;
	private BitmapCache bmCache;
	
	public ListPanoramaAdapter(Context mContext,ArrayList<String> imageArray,ArrayList<String> strArray,BitmapCache bmCache,SetSize setSize){
			cxt = mContext;
			this.imageArray = imageArray;
			this.strArray = strArray;
			this.bmCache = bmCache;
			this.setSize = setSize;
			// Called once at construction, before any getBitmap call from this adapter.
			bmCache.setIcon(R.drawable.camera_1);
	}
	
	@Override
	public int getCount() {
		// The count comes from imageArray; strArray must have at least as many entries.
		return imageArray.size();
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
			convertView = inflater.inflate(R.layout.list_panorama, null);
			
			holder = new ViewHolder();
			holder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txt_name.setTextColor(cxt.getResources().getColor(R.color.white));
			holder.txt_name.setTextSize(DisplayUtil.px2sp(cxt, 33));
			holder.txt_name.setBackgroundResource(R.drawable.txt_bg);
			holder.img_pic = (ImageView)convertView.findViewById(R.id.img_pic);
			holder.img_pic.setBackgroundResource(R.drawable.frame_3);
			// The picture fills the width, and its height is fixed at setSize.getW(200) for every
			// row.
			holder.img_pic.setLayoutParams(
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,setSize.getW(200)));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The key is the image entry with "s" appended.
		holder.img_pic.setImageBitmap(bmCache.getBitmap(imageArray.get(position)+"s", cxt));
		holder.txt_name.setText(strArray.get(position));
		return convertView;
	}
	static class ViewHolder{
		private ImageView img_pic;
		private TextView txt_name;
	}
}
