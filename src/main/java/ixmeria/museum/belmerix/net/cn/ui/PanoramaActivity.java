/*
 * A full-screen PanoramaGL view shows one spherical panorama whose image is named by the "imageid"
 * intent extra. The image is read from the app's cache directory, or downloaded on a background
 * thread when it is absent. Once the GL context exists, an overlaid toggle button flips the shared
 * sign flag and reloads the panorama. loadPanorama reads that flag to switch accelerometer-driven
 * rotation on or off. Image names whose canonical path falls outside the cache directory are
 * rejected before any file is read or written. The first-visit info dialog is remembered through
 * the "panorama_dialog" preference.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.panoramagl.PLILoader;
import com.panoramagl.PLIPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLJSONLoader;
import com.panoramagl.PLSphericalPanorama;
import com.panoramagl.PLView;
import com.panoramagl.utils.PLUtils;

import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class PanoramaActivity extends PLView {
	final String TAG = "PanoramaActivity";
	private Intent intent;
	private String imageid;
	private boolean sign;
	public SharedPreferences pre;
	
	private int SW;
	private int SH;
	private Drawable bg;
	private SetSize setSize;
	
	private ToggleButton tb;
	private Context cxt;
	private String signDialog;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bg != null)
			bg.setCallback(null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pre = PreferenceManager.getDefaultSharedPreferences(this);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();				
		// Swapping below keeps SW as the smaller side and SH as the larger, so SetSize gets
		// portrait-ordered sizes whatever the current rotation.
		SW = display.getWidth();
		SH = display.getHeight();
		if(SW>SH){
			int tmp = SW;
			SW = SH;
			SH = tmp;
		}
		setSize = new SetSize(SW, SH);		
		
		intent = getIntent();
        imageid = intent.getStringExtra("imageid");
        // Rotation starts enabled, which matches the toggle being created checked with the "on"
        // image in onGLContextCreated.
        sign = true;
		loadPanorama(0);//第一次进入程序时主动加载
        cxt=this; 
        signDialog=pre.getString("panorama_dialog", "");
        // The preference is empty only before the first visit, so the dialog appears once; it is
        // set to "true" right after, whether or not the dialog is dismissed.
        if ( signDialog.equals("") )
        {
        	MyDialog.dialogSimple(cxt, getResources().getString(R.string.dialog_panorama_info), false, true, null).show();
        }
        pre.edit().putString("panorama_dialog", "true").commit();
	}
	
	@Override
	protected void onGLContextCreated(GL10 gl) {
		super.onGLContextCreated(gl);
				
		// The controls are added on top of the GL surface only after the context exists, so this
		// runs after the first loadPanorama in onCreate.
		View ll = getLayoutInflater().inflate(R.layout.activity_panorama, null);
		addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		int h = setSize.getH(22);
    	int w = setSize.getW(h, 47.0f, 22.0f);
   	   	LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(w , h);
   	   	linearLayoutParams.topMargin = setSize.getH(5);
   	   	linearLayoutParams.leftMargin = setSize.getW(5);
   	   	tb = (ToggleButton)ll.findViewById(R.id.tb);  	   	
   	   	tb.setChecked(true);
   	  bg = getResources().getDrawable(R.drawable.on);
  	  tb.setBackgroundDrawable(bg);
   	   	tb.setOnClickListener(onCilck);
   	   	tb.setLayoutParams(linearLayoutParams);
   	   	
   	   	// Field-of-view changes are switched off here and again after every reload in the click
   	   	// handler.
   	   	getCamera().setFovEnabled(false);
	}
	
	private View.OnClickListener onCilck = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Both branches reload the panorama because the accelerometer settings are applied
			// only inside loadPanorama, from the sign flag set just before.
			if(tb.isChecked()){
				bg = getResources().getDrawable(R.drawable.on);
				tb.setBackgroundDrawable(bg);
				sign = true;
				loadPanorama(0);
			}
			else{
				bg = getResources().getDrawable(R.drawable.off);
				tb.setBackgroundDrawable(bg);
				sign = false;
				loadPanorama(0);
			}
		  	getCamera().setFovEnabled(false);
		}
		
	};
	
	/**
	 * Writes the response body into the cache file of the same name. Any exception is printed and
	 * swallowed, so the caller carries on. The body is written to name + ".part" and takes the
	 * name only once complete, so a dropped connection leaves no truncated image to be loaded.
	 */
	private void downloadImage(String name) {
        String token = pre.getString("token", "");
        // With no saved token the query ends in an empty token parameter.
        String url=ixmeria.museum.belmerix.net.cn.Conf.SERVER + "/tess/api/ips.php?getimagefile=" + name + "&token=" + token;
        File partFile = null;
        try {
	        File resultFile = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/",
	        		                       name);
	        if (!isInCacheDir(resultFile)) {
	        	throw new IOException("invalid image name: " + name);
	        }
	        partFile = new File(resultFile.getPath() + ".part");
	        DownloadDB.downImageFile(url, partFile.getName(), resultFile.getParent(), new MyHttpClient());
	        partFile.renameTo(resultFile);
		} catch (Exception e) {
			e.printStackTrace();
			if (partFile != null)
				partFile.delete();
		}		
	}	

	/**
	 * Canonical paths resolve ".." and links, so a name like "../shared_prefs/x.xml" ends outside
	 * the cache and gives false; the trailing separator keeps a sibling such as "cache2/..." from
	 * matching the prefix.
	 */
	private static boolean isInCacheDir(File file) throws IOException {
		String base = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/").getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
				
	//主动加载图片
	private void loadPanorama(int index){
		GL10 gl = getCurrentGL();
		PLIPanorama panorama = null;
		// Touch handling is blocked while the panorama and its sensors are swapped, and released
		// at the end.
		setBlocked(true);		
		// Only index 0 builds a panorama; any other index passes null to setPanorama.
		if(index == 0){
			try {    
			    panorama = new PLSphericalPanorama();			    
			    File file = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageid);
			    if(!isInCacheDir(file)){
			    	throw new IOException("invalid image name: " + imageid);
			    }
				// A missing file is only downloaded here, off the UI thread, which may not use the
				// network. This call sets a panorama without an image, and the picture appears on
				// the next load once the download is done.
				if(!file.exists()){
					Log.e(TAG, "panorama image is not exits");					
					new Thread() {
						@Override
						public void run() {
							downloadImage(imageid);
						}
					}.start();
				}
				else {
					try {
						String ImagePath = "file:///data/data/ixmeria.museum.belmerix.net.cn/cache/" + imageid;
						((PLSphericalPanorama)panorama).setImage(gl, PLImage.imageWithBitmap(
								PLUtils.getBitmap(this, ImagePath), false));
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}	
			}				    
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		// If the image could not be set, the empty spherical panorama is still installed, so the
		// view resets rather than keeping the previous picture.
		reset();		
		setPanorama(panorama);
		if(sign){
			startSensorialRotation();
    		activateAccelerometer();
			setAccelerometerEnabled(true);		
			setAccelerometerInterval(0.033f);
			setAccelerometerSensitivity(10.0f);
			setAccelerometerLeftRightEnabled(true);
			// Only left-right tilt moves the view; with sign false the accelerometer is simply
			// disabled.
			setAccelerometerUpDownEnabled(false);
        }			
		else
			setAccelerometerEnabled(false);
		setBlocked(false);
	}	
	
	private void loadPanoramaFromJSON(int index){
		PLILoader loader = null;		
		// Indexes 0 to 3 select one of four raw JSON descriptions; any other index leaves the
		// loader null when it is passed to load.
		if(index == 0)
			loader = new PLJSONLoader(this, "res://raw/json_spherical");
		else if(index == 1)
			loader = new PLJSONLoader(this, "res://raw/json_spherical2");
		else if(index == 2)
			loader = new PLJSONLoader(this, "res://raw/json_cubic");
		else if(index == 3)
			loader = new PLJSONLoader(this, "res://raw/json_cylindrical");
		
		load(loader);
	}
}
