/*
 * Serves bitmaps from app resources, from files under SDCARD or from the AR directory, and keeps
 * each result in a Hashtable of soft references for reuse until the collector clears it. Each
 * getter builds a key from the path plus a variant suffix. On a miss it decodes the image, may
 * rotate, scale or shadow it, and stores it via addCacheBitmap, which first purges the keys of
 * cleared references. Missing or undecodable files fall back to the DRAWABLE resource. The single
 * shared instance keeps bmp, newbmp, Path and picExist between calls, so getWidth, getHeight,
 * getDadImg and getPicExist describe the latest call.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.net.belmerix.ar.CreateARFile;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * 图片缓冲类
 */
public class BitmapCache {
	private final String TAG = "BitmapCache";
	/**
	 * Base directory prepended to every String path in the file-based getters, exist, checkBmp and
	 * checkPicExist.
	 */
	private final String SDCARD="/data/data/ixmeria.museum.belmerix.net.cn/cache/";
	private static BitmapCache cache;
	/**
	 * Raw resource id decoded as the fallback image whenever a file is missing or can't be
	 * decoded; setIcon changes it for later calls only, and bitmaps already cached stay as they
	 * are.
	 */
	private int DRAWABLE=R.drawable.ic_launcher;
	/**
	 * The collector enqueues each MySoftRef here after clearing it, which lets cleanCache find the
	 * matching Hashtable key and remove it.
	 */
	private ReferenceQueue<Bitmap> q;
	/**
	 * Keys mix boxed Integer resource ids and Strings. Suffixes such as "rotate", "s", "z", "zs",
	 * "fit" and "big" keep each variant of one image apart.
	 */
	private Hashtable<Object, MySoftRef> hashRefs;
	private Bitmap bmp;
	private Bitmap newbmp;
    private Boolean sign_pic;
    /**
     * Each getter resets it to "". checkBmp and checkARBmp set it to a file they just deleted, and
     * checkPicExist and checkARPicExist set it to a file they found. checkBmp(Bitmap, String) sets
     * it to whatever path it is given.
     */
    private String Path="";
    /**
     * Set only by getBitmap(String, Context, int) and null before that, so getPicExist, which
     * unboxes it, must come after at least one such call.
     */
    private Boolean picExist;
    
    private BitmapCache() {
		hashRefs = new Hashtable<Object, MySoftRef>();
        q = new ReferenceQueue<Bitmap>();
	}

	public static BitmapCache getInstance() {
		if (cache == null) {
			cache = new BitmapCache();
		}
		return cache;
	}

	private void addCacheBitmap(Bitmap bmp, Object str) {//加入到缓存引用中
		cleanCache();
		MySoftRef ref = new MySoftRef(bmp, q, str);
		hashRefs.put(str, ref);
	}

	/**
	 * The key is a boxed Integer, so it never matches the String keys; a miss happens when the key
	 * is absent or its reference has been cleared.
	 */
	public Bitmap getBitmap(int path, Context cxt) {
		Path="";
		bmp = null;
		//缓存中是否有该图片
		if (hashRefs.containsKey(path)) {
			MySoftRef ref = hashRefs.get(path);
			bmp = ref.get();
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(path));
			addCacheBitmap(bmp, path);
		}
		return bmp;
	}
	
	/**
	 * 旋转图片
	 */
	public Bitmap getBitmapRotate(int path, Context cxt, float rotate) {	
		Path="";
		bmp = null;
		String rotateStr="rotate";
		// The int id is concatenated into a String key, so id 12 gives "12rotate"; the angle is
		// not part of the key, so whatever rotation was cached first for an id is returned for any
		// later angle.
		if (hashRefs.containsKey(path+rotateStr)) {
			MySoftRef ref = hashRefs.get(path+rotateStr);
			bmp = ref.get();
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(path));
			Matrix matrix = new Matrix();    
			matrix.setRotate(rotate);  
			bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			addCacheBitmap(bmp, path+rotateStr);
		}
		return bmp;
	}
	
	public Bitmap getBitmap(int path, Context cxt, float radius) {		
		Path="";
		// Shadow variants use the "s" suffix; radius is not in the key, so a cached shadow is
		// returned whatever radius is asked for later.
		String key=path+"s";
		bmp = null;
		newbmp=null;
		if (hashRefs.containsKey(key)) {
			MySoftRef ref = hashRefs.get(key);
			bmp = ref.get();		
		}
		if (bmp==null) {
			bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(path));
			// setShadow draws bmp onto a blurred mask of itself and returns a new bitmap; that
			// shadowed bitmap, not bmp, is cached and returned.
			newbmp=setShadow(bmp, newbmp, radius);
			addCacheBitmap(newbmp, key);		
			return newbmp;
		}
		return bmp;
	}
	
	public Bitmap getBitmap(String path, Context cxt) {		
		Path="";
		bmp = null;
		if (hashRefs.containsKey(path)) {
			MySoftRef ref = hashRefs.get(path);
			bmp = ref.get();
		}
		if (bmp == null) {
			if (exist(path)) {
				try {
					// decodeFile returns null for unreadable data; checkBmp then swaps in the
					// fallback icon, deletes the file and records its path, and that icon is what
					// gets cached under path.
					bmp = checkBmp(BitmapFactory.decodeFile(SDCARD + path),cxt,path);
					addCacheBitmap(bmp, path);
				} catch (Exception e) {
					bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
				}
			} else {
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));							
			}
		}

		return bmp;
	}

	public Bitmap getARBitmap(String path, Context cxt) {		
		Path="";
		bmp = null;
		if (hashRefs.containsKey(path)) {
			MySoftRef ref = hashRefs.get(path);
			bmp = ref.get();
		}
		if (bmp == null) {
			if (existAR(path)) {
				try {
					// Files come from CreateARFile.ARPath instead of SDCARD, but the key is the
					// bare path, the same key getBitmap(String, Context) uses, so equal path
					// strings share one entry.
					bmp = checkARBmp(BitmapFactory.decodeFile(CreateARFile.ARPath + path),cxt,path);
					addCacheBitmap(bmp, path);
				} catch (Exception e) {
					bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
				}
			} else {
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));							
			}
		}

		return bmp;
	}
		
	//使用缓冲，以最理想的分辨率显示图片
	public Bitmap getBitmap(String path, Context cxt, int opt) {
		Path="";
		bmp = null;
		if (hashRefs.containsKey(path)) {
			MySoftRef ref = hashRefs.get(path);
			bmp = ref.get();
			picExist=true;
		}
		if (bmp == null) {
			if (exist(path)) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize shrinks at decode time: opt 4 decodes a 1600x1200 file as
					// 400x300, a sixteenth of the pixels.
					options.inSampleSize = opt;
					bmp =checkBmp(BitmapFactory.decodeFile(SDCARD + path, options),cxt,path);
					addCacheBitmap(bmp, path+options);					
					picExist=true;
				} catch (Exception e) {
					bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
					picExist=false;
				}
			} else {
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
				picExist=false;
			}
		}

		return bmp;
	}
	
	public Bitmap getBitmap(String path, Context cxt, float radius) {
		Path="";
		String key=path+"s";
		bmp = null;
		newbmp=null;
		if (hashRefs.containsKey(key)) {
			MySoftRef ref = hashRefs.get(key);
			bmp = ref.get();
		}
		if (bmp==null) {
			if (exist(path)) {
				bmp=checkBmp(BitmapFactory.decodeFile(SDCARD + path),cxt,path);
				newbmp=setShadow(bmp, newbmp, radius);
				addCacheBitmap(newbmp, key);
				return newbmp;
			}else{
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
			}
		}
		return bmp;
	}
	
	//加入到缓存引用
	public Bitmap getBitmap(String path, Context cxt, int width, int height, boolean shadow, float radius) {
		Path="";
		bmp = null;
		newbmp=null;
		String z;
		if (shadow) {
			// Width, height and radius are not in the key, so only shadowed and plain sized
			// variants are kept apart, and the first size cached for a path is reused.
			z=path+"zs";//加阴影而且定大小
		}else {
			z=path+"z";//不加阴影但定大小
		}
		if (hashRefs.containsKey(z)) {
			MySoftRef ref = hashRefs.get(z);
			bmp = ref.get();
		}
		if (bmp == null) {
			if (exist(path)) {
				bmp=checkBmp(BitmapFactory.decodeFile(SDCARD + path),cxt,path);
				// zoomPic scales each axis on its own, so aspect ratio is not kept: 400x300 to
				// 200x200 uses factors 0.5 and about 0.667.
				newbmp=zoomPic(bmp, width, height);
				recycle(bmp);
				if (shadow) {					
					bmp=setShadow(newbmp, bmp, radius);
					addCacheBitmap(bmp, z);
				}
				else {//加入到缓存引用
					addCacheBitmap(newbmp, z);
					return newbmp;
				}			
			} else {
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));						
			}		
			
		}

		return bmp;
	}
	
	//适应图片大小		
	public Bitmap getBitmap(String path, Context cxt, int width, int height) {
		return setBmpMode(path, cxt, width, height, path+"fit");
	}
	
	//适应图片大小		
	public Bitmap getBitmap(int path, Context cxt, int width, int height) {
		// Resolves to the public int setBmpMode with str equal to the id, so the unscaled decode
		// is what gets cached.
		return setBmpMode(path, cxt, width, height, path);
	}
	
	//适应图片大小		
	public Bitmap getBitmapBig(String path, Context cxt, int width, int height) {
		return setBmpMode(path, cxt, width, height, path+"big");
	}
	
	//适应图片大小		
	public Bitmap getBitmapBig(int path, Context cxt, int width, int height) {
		return setBmpMode(path, cxt, width, height, path);
	}
	
	
	//加入到缓存引用
	private Bitmap setBmpMode(String path, Context cxt, int width, int height, String str) {
		Path="";
		bmp = null;
		newbmp=null;
		if (hashRefs.containsKey(str)) {
			MySoftRef ref = hashRefs.get(str);
			bmp = ref.get();
		}
		if (bmp == null) {
			if (exist(path)) {
				bmp=checkBmp(BitmapFactory.decodeFile(SDCARD + path),cxt,path);
				newbmp=autoPic(bmp, width, height);
				recycle(bmp);
				addCacheBitmap(newbmp, str);
				return newbmp;
			} else {
				bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));						
			}		
			
		}

		return bmp;
	}
	
	//加入到缓存引用
	//根据分辨率适当缩放图片
	public Bitmap setBmpMode(int path, Context cxt, int width, int height,int str) {
		Path="";
		bmp = null;
		if (hashRefs.containsKey(path)) {
			MySoftRef ref = hashRefs.get(path);
			bmp = ref.get();
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeStream(cxt.getResources().openRawResource(path));						
		}	
		// Scaling runs on every call, even on a hit, because only the unscaled image is cached; a
		// hit just skips the decode.
		newbmp=autoPic(bmp, width, height);
		recycle(bmp);
		// The original goes under its plain key, which getBitmap(int, Context) also reads; each
		// call scales it again.
		addCacheBitmap(bmp, str);
		return newbmp;
	}
	
	//自动放大或缩小图片
	private Bitmap autoPic(Bitmap bmp, float picWidth, float picHeight){
		float width = bmp.getWidth();  
		float height = bmp.getHeight();  
		Matrix matrix = new Matrix();  
		 float scaleWidth=0;
		 float scaleHeight=0;
		
		 // One factor serves both axes, keeping the aspect ratio: with height 0 the width decides,
		 // so 800x600 to width 400 gives 0.5 and 0.5; otherwise the height decides and picWidth is
		 // ignored.
		 if (picHeight==0) {
			 scaleWidth=picWidth/width;
			 scaleHeight=(picWidth*height/width)/height;
		}else {
			 scaleHeight=picHeight/height;
			 scaleWidth=(picHeight*width/height)/width;
		}
		
		 matrix.postScale(scaleWidth, scaleHeight); 	
		 bmp = Bitmap.createBitmap(bmp, 0, 0, (int)width, (int)height, matrix, true); 
		
		return bmp;
	}
	
	private Bitmap zoomPic(Bitmap bmp, int picWidth, int picHeight){
		int width = bmp.getWidth();  
		int height = bmp.getHeight();  
		Matrix matrix = new Matrix();  
		float scaleWidth=(float) picWidth / width; 
		float scaleHeight=(float) picHeight / height;
		matrix.postScale(scaleWidth, scaleHeight); 	
		 bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true); 
		return bmp;
	}
	
	private boolean exist(String path){
	    File fPath = new File(SDCARD + path);
	    return fPath.exists();
	}
		
	private boolean existAR(String path){
	    File fPath = new File(CreateARFile.ARPath + path);
	    return fPath.exists();
	}
	
	//图片加上阴影	
	private Bitmap setShadow(Bitmap bitmap, Bitmap newbitmap, float radius) {
		// A NORMAL blur spreads past the edges, so the mask from extractAlpha can be larger than
		// the source; offsetXY receives the offset extractAlpha reports for lining the two up, and
		// the source is drawn at it.
		BlurMaskFilter blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
		Paint shadowPaint = new Paint();
		shadowPaint.setAlpha(30);
		shadowPaint.setMaskFilter(blurFilter);

		int[] offsetXY = new int[2];		
		Bitmap shadowBitmap = bitmap.extractAlpha(shadowPaint, offsetXY);
		newbitmap = shadowBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(newbitmap);
		c.drawBitmap(bitmap, offsetXY[0], offsetXY[1], null);	
		recycle(bitmap);
		return newbitmap;
	}
	
	private void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.isRecycled();
			}
		}
	}

	/**
	 * 清除缓存
	 */
	private void cleanCache() {
		MySoftRef ref = null;
		// poll never blocks and returns null once the queue is empty; each dequeued reference's
		// key is removed from the table.
		while ((ref = (MySoftRef) q.poll()) != null) {
			hashRefs.remove(ref._key);
		}
	}
	
	/** 
    * 清除Cache内的全部内容
    */ 
    public void clearCache() { 
    	cleanCache();
    	hashRefs.clear();  
    	System.gc();  
    	System.runFinalization(); 
    } 	
	
    /**
     * Carries its key so a cleared reference taken from the queue can be mapped back to its
     * Hashtable entry; the constructor always replaces the 0 default.
     */
    private class MySoftRef extends SoftReference<Bitmap> {
    	private Object _key = 0;    	 
    	public MySoftRef(Bitmap bmp, ReferenceQueue<Bitmap> q, Object key) {
    		super(bmp, q);
    		_key = key;
    		}
    	}
    
    private Bitmap checkBmp(Bitmap bitmap, Context cxt, String path){
    	try {
    		// getHeight is a null probe: BitmapFactory returns null when decoding fails, so the
    		// call throws, and the catch substitutes the fallback icon, deletes the file so exist
    		// fails next time, and records the path.
    		bitmap.getHeight();
		} catch (Exception e) {
			bitmap=BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
			File fPath = new File(SDCARD + path);           
			if (fPath.exists()) {
				fPath.delete();//删除该文件
				Path=path;
			}			
		}
    	return bitmap;
    }
    
  //如果文件本身不存在，或者明明存在当时是错误的也不行
    private Bitmap checkARBmp(Bitmap bitmap, Context cxt, String path){
    	try {
    		bitmap.getHeight();
		} catch (Exception e) {
			bitmap=BitmapFactory.decodeStream(cxt.getResources().openRawResource(DRAWABLE));
			File fPath = new File(CreateARFile.ARPath + path);           
			if (fPath.exists()) {
				fPath.delete();//删除该文件
				Path=path;
			}			
		}
    	return bitmap;
    }
    
    public Boolean checkPicExist(Context cxt, String path){ 
    	Boolean sign_pic=false;  
    	// Only the empty string returns false here; a null path goes to the else branch, where
    	// concatenation makes the file name "null".
    	if (path!=null&&path.equals("")) {
    		sign_pic=false;
		}else {
	    	File fPath = new File(SDCARD + path);           
			if (fPath.exists()) {	
				Path=path;
				sign_pic=true;			
			}else {
				sign_pic=false;
			}
		}
    	
    	return sign_pic;
    }
    
    public Boolean checkARPicExist(Context cxt, String path){ 
    	Boolean sign_pic=false;  
    	if (path!=null&&path.equals("")) {
    		sign_pic=false;
		}else {
	    	File fPath = new File(CreateARFile.ARPath + path);           
			if (fPath.exists()) {	
				Path=path;
				sign_pic=true;			
			}else {
				sign_pic=false;
			}
		}
    	
    	return sign_pic;
    }
        
    
    /**
     * Reports whether the file exists and bitmap is non-null, deleting the file when it exists but
     * bitmap is null; the result is also kept in the sign_pic field, which the locals in
     * checkPicExist shadow.
     */
    public Boolean checkBmp(Bitmap bitmap, String path){
    	Path=path;
    	File fPath = new File(SDCARD + path);           
		if (fPath.exists()) {
			sign_pic=true;
			try {
	    		bitmap.getHeight();
			} catch (Exception e) {
				fPath.delete();//删除该文件
				sign_pic=false;
			}
		}else {
			sign_pic=false;
		}
		return sign_pic;
    }
    
    public String getDadImg(){
    	return Path;
    }
    
    public int getWidth(){
    	// Throws if no getter has run yet; after the shadow or scaling getters bmp can be the
    	// source rather than the bitmap returned.
    	return bmp.getWidth();
    }
    
    public int getHeight(){
    	return bmp.getHeight();
    }
    
    public void setIcon(int icon){
    	DRAWABLE=icon;
    }
    
    public int getIcon(){
    	return DRAWABLE;
    }
    
    public boolean getPicExist(){
    	return picExist;
    }

}
