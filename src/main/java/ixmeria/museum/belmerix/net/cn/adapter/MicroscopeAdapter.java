/*
 * Supplies image views for a list of specimen images, scaling each bitmap to a fixed height while
 * keeping its width-to-height ratio. Each call builds a new ImageView and ignores convertView. The
 * sign flag picks the mode. When true, it uses the "s"-suffixed key, a setSize.getH(200) height
 * and a background of Color.alpha(1), which evaluates to 0, fully transparent. When false, it uses
 * the plain key, a setSize.getH(150) height, FIT_XY scaling and a frame drawable.
 */
package ixmeria.museum.belmerix.net.cn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.io.File;
import java.util.ArrayList;

/**
 * 分辨数字高标本对比的的Adapter
 *
 */
public class MicroscopeAdapter extends BaseAdapter {  
    
    private Context cxt; 
    private ArrayList<String> imgs;
	private int SH,SW;
	/**
	 * Both are overwritten on every getView call; only the last bitmaps drawn stay referenced.
	 */
	private Bitmap bmp,newbm;
	private boolean sign;
	private float w,h;
	private int sh;
	private File fPath;
	private String path;
	private BitmapCache bmCache;
	private SetSize setSize;
	
    public MicroscopeAdapter(Context c,ArrayList<String> imgs,int SH,int SW,boolean sign,BitmapCache bmCache,SetSize setSize) {  
    	this.cxt = c;
    	this.imgs = imgs;
    	this.SH = SH;
    	this.SW = SW;
    	this.sign = sign;
    	this.bmCache = bmCache;
    	this.setSize = setSize;
    }  
  
    @Override  
    public int getCount() {  
        return imgs.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        // Unlike the other adapters, this one returns the image key as the item and the position
        // as the id.
        return imgs.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    // create a new ImageView for each item referenced by the Adapter  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        // A new view is made every time, so scrolling creates a view and a scaled bitmap per call.
        ImageView iv = new ImageView(cxt);  
        path = imgs.get(position)+"s";	
        sh = setSize.getH(200);
        if(!sign){
	  		sh = setSize.getH(150);
        	iv.setScaleType(ImageView.ScaleType.FIT_XY); 
            iv.setBackgroundResource(R.drawable.image_frame_4);  
            path = imgs.get(position);
	  	}else{
			iv.setBackgroundColor(Color.alpha(1));
		}
        // Called on every getView, each time before getBitmap.
        bmCache.setIcon(R.drawable.icon_small);
        bmp = bmCache.getBitmap(path, cxt);
        w = bmp.getWidth();
		h = bmp.getHeight();

		int newHeight = sh;
		// w and h are floats, so the ratio keeps its fraction. A 400x300 bitmap with sh = 150
		// gives newWidth = 400/300 × 150 = 200.
		int newWidth = (int) (w/h*sh);

		// Continuing that example, scaleWidth = 200/400 = 0.5 and scaleHeight = 150/300 = 0.5, so
		// the ratio is preserved apart from rounding of newWidth.
		float scaleWidth = ((float) newWidth) / bmp.getWidth();
		float scaleHeight = ((float) newHeight) / bmp.getHeight();
		
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleHeight);  
		// The matrix, with filtering on, produces a scaled copy of the whole bitmap that is then
		// shown in the view.
		newbm = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		iv.setImageBitmap(newbm);
        return iv;  
    }  
  
}
