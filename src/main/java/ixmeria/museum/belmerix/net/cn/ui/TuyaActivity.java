/*
 * Lets the user paint over a photo and then save, share or upload the result. The photo named by
 * the intent's "path" extra is read from Conf.PHOTO and scaled to fit the screen. Finished strokes
 * are baked into it through MyView's touch handling, and two frame overlays are drawn on top.
 * Toolbar buttons in a sliding Panel change the shared mPaint and mPaint2 brushes, or open a
 * confirmation dialog whose code picks save, exit, clear, upload or return to the camera. The save
 * and upload tasks run in the background and use the draw flag to skip rewriting an unchanged
 * file. initParam must run before initUI, because the MyView constructor decodes bgTuya.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.net.belmerix.museum.ixmeria.util.Bean_place;

import ixmeria.museum.belmerix.net.cn.ColorPickerDialog;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;
import ixmeria.museum.belmerix.net.cn.tuya.BounceInterpolator;
import ixmeria.museum.belmerix.net.cn.tuya.Panel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Besides the anonymous onColorChangedListener, the activity itself implements the color callback,
 * and both set mPaint's color.
 */
public class TuyaActivity extends UIActivity implements
		ColorPickerDialog.OnColorChangedListener {

	private MyView view;
	private Paint mPaint,mPaint2;
	private MaskFilter mEmboss, mBlur;
	private static final int MENU_SETTING = 1;
	private Bitmap mBitmap,mBitmapSave, bitmap;
	public Bitmap newbm1, newbm2;
	private LinearLayout picIn;
	/**
	 * signPaint2 true means a thin white stroke from mPaint2 is drawn over each mPaint stroke.
	 * signRainbow true means the rainbow shader is currently off, so the next tap turns it on.
	 */
	private boolean sign,  signPaint2, signRainbow;// 笔
	/**
	 * Set when a stroke ends and cleared by save(), so the save and upload tasks rewrite picSave
	 * only after new drawing.
	 */
	private boolean draw = false;
	private Shader mShader;
	private Drawable bg;
	/**
	 * signTouch is cleared on every button press and set to "share" only by the share button, so
	 * BelmerixAsyncTaskSave opens the chooser only when share was the last button touched.
	 */
	private String user, pass, port, address, id, path, picName, bgTuya, picSave,
			bgCount, oldBgCount,signTouch = "";
	private SharedPreferences pre;
	private Panel panel;
	private LinearLayout.LayoutParams linearLayoutParams;
	/**
	 * btns, ids and images are parallel arrays of ten entries: button i uses view id ids[i] and
	 * icon images[i].
	 */
	private ImageView[] btns = new ImageView[10];
	private int[] ids = { R.id.btn1, R.id.btn2, R.id.rainbow, R.id.color,
			R.id.clear, R.id.save, R.id.print, R.id.share, R.id.restart,R.id.exit };
	private int[] images = { R.drawable.tuya_paint1, R.drawable.tuya_paint2,
			R.drawable.tuya_rainbow, R.drawable.tuya_color,
			R.drawable.tuya_clear, R.drawable.tuya_save, 
			R.drawable.tuya_print, R.drawable.tuya_share, R.drawable.tuya_photo,
			R.drawable.tuya_exit };
	
	/**
	 * A single progress dialog field is shared by the upload and save tasks.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onRestart() {
		super.onRestart();
		 
		pre = PreferenceManager.getDefaultSharedPreferences(cxt);
		bgCount = pre.getString("pics_key", "1");
		// The != compares String references, not contents, so view.remove() runs, wiping the
		// strokes and reloading the photo, whenever getString returns a different object from the
		// one remembered.
		if (oldBgCount != bgCount) {  
			view.remove();
			oldBgCount = bgCount; 
		} 
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back first closes an open panel; only a second press, with the panel shut, asks to
			// exit. Either way the key is consumed.
			if(panel.isOpen()){
				panel.setOpen(false, true);
			}else{ 
				dialog(R.string.tuya_exit, 1).show();
			}	 
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the callback lets the highlight drawable, which is shared by several buttons,
		// stop referring to views of the dying activity.
		bg.setCallback(null);
		bmCache.clearCache();
		// At this point bitmap holds the last image decoded: the frame source from the
		// constructor, or the photo if remove() ran.
		if(bitmap.isRecycled() == false){
			bitmap.recycle();
			bitmap = null;
			mBitmap.recycle();
			mBitmap = null;
			newbm1.recycle();
			newbm1 = null;
			newbm2.recycle();
			newbm2 = null;
			System.runFinalization();//强制调用已失去引用的对象的finalize方法。
			System.gc();//进行垃圾回收
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuya);
		initParam();
		initUI();
	} 

	private void initParam() {
		intent = this.getIntent();
		picName = intent.getStringExtra("path");
		// The original photo and the saved drawing sit in the same directory; the saved copy's
		// name carries an "ixmeria_" prefix.
		bgTuya = Conf.PHOTO + picName;
		picSave = Conf.PHOTO + "ixmeria_" + picName;
		id = Bean_place.place_id + "";
		System.out.println(TAG + id);
		// Starts with the rainbow off, so the first tap on the rainbow button enables it.
		signRainbow = true;
	}

	private void initUI() {
		this.picIn = (LinearLayout) findViewById(R.id.tuya_picin);
		// The constructor creates both paints and decodes bgTuya, so the button handlers and the
		// id lookups depend on this line running first.
		view = new MyView(this);
		picIn.addView(view);

		for (int i = 0; i < btns.length; i++) {
			btns[i] = setImg(ids[i], images[i], 120, 120, Conf.LINEAR_LAYOUT, 5, 0, 5, 0);
			setPadding(btns[i], 5, 5, 5, 5);
			btns[i].setOnTouchListener(onTouch);
			// The first button starts highlighted because the constructor selects the blurred
			// brush, which is the btn1 state.
			if (i == 0) {
				bg = cxt.getResources().getDrawable(R.drawable.camera_4);
				btns[i].setBackgroundDrawable(bg);
			}
		}
		
		panel = (Panel) findViewById(R.id.topPanel);
		panel.setInterpolator(new BounceInterpolator(1));
		setBtn(R.id.panelHandle,-1, -1, -1, -1, -1, 73,  Conf.LINEAR_LAYOUT);
		
		Toast.makeText(this, R.string.tuya_drawing, Toast.LENGTH_SHORT).show();
		
		// A 45° gradient over an 80 px square, with seven colors mirrored in both directions, so a
		// long stroke cycles through the colors repeatedly.
		mShader = new LinearGradient(0, 0, 80, 80, new int[]{ 
				getColor_2(R.color.rainbow_red),
				getColor_2(R.color.rainbow_orange),
				getColor_2(R.color.rainbow_yellow),
				getColor_2(R.color.rainbow_lime),
				getColor_2(R.color.rainbow_cyan),
				getColor_2(R.color.rainbow_blue),
				getColor_2(R.color.rainbow_purple)}, 
				null, Shader.TileMode.MIRROR);
	}
	
	
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				signTouch = "";
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Buttons act on release only; ACTION_DOWN merely clears signTouch, and every
				// event is consumed.
				switch (v.getId()) {
				case R.id.btn1:
					btns[0].setBackgroundDrawable(bg);
					btns[1].setBackgroundColor(cxt.getResources().getColor(
							R.color.transparent));
					// Blurred brush: the soft outer stroke gets a 6 px white core from mPaint2.
					signPaint2 = true;
					sign = false;
					mBlur = new BlurMaskFilter(18, BlurMaskFilter.Blur.NORMAL);
					mPaint.setMaskFilter(mBlur);
					mPaint2.setStrokeWidth(6);
					break;
				case R.id.btn2:
					btns[1].setBackgroundDrawable(bg);
					btns[0].setBackgroundColor(cxt.getResources().getColor(
							R.color.transparent));
					// Embossed brush with no white core; mPaint2's width is left as it is, since
					// it is drawn only while signPaint2 is true.
					signPaint2 = false;
					mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
							.4f, 6, 3.5f);
					mPaint.setMaskFilter(mEmboss);
					break;
				case R.id.rainbow:
					// Toggles the gradient and the button highlight together, so the highlight
					// shows whether the rainbow is on.
					if (signRainbow) {
						mPaint.setShader(mShader);
						btns[2].setBackgroundDrawable(bg);
						signRainbow = false;
					} else {
						mPaint.setShader(null);
						btns[2].setBackgroundColor(cxt.getResources().getColor(
								R.color.transparent));
						signRainbow = true;
					}
					break;
				case R.id.color:
					new ColorPickerDialog(cxt, onColorChangedListener,
							mPaint.getColor()).show();
					// A shader replaces the paint's color, so picking a color also switches the
					// rainbow off.
					if(!signRainbow){
						mPaint.setShader(null);
						btns[2].setBackgroundColor(cxt.getResources().getColor(
								R.color.transparent));
						signRainbow = true;
					}
					break;
				case R.id.clear:
					// The second argument of dialog() selects the confirmed action: 0 save, 1
					// exit, 2 clear, 3 upload, 4 back to the camera.
					dialog(R.string.tuya_dialog_clear, 2).show();
					break;
				case R.id.save:
					// 保存图片
					dialog(R.string.tuya_save_pic, 0).show();
					break;
				case R.id.print:
					dialog(R.string.tuya_print, 3).show();
					break;
				case R.id.share:
					// Set before the save prompt so that BelmerixAsyncTaskSave opens the share
					// chooser after a successful save.
					signTouch = "share";
					dialog(R.string.tuya_share, 0).show();
					break;
				case R.id.restart:
					dialog(R.string.tuya_restart, 4).show();
					break;
				case R.id.exit:
					dialog(R.string.tuya_exit, 1).show();
					break;
				} 
			}
			return true; 
		}
	};

	private void showDialog() {
		Dialog dialog = onCreateDialog2(cxt, bgTuya);// 调用Dialog函数
		Window dialogWindow = dialog.getWindow();
		dialog.show();
		dialogWindow.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
		// The size is applied after show() so it acts on the window as actually shown.
		dialogWindow.setLayout(setSize.getW(330), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Items by position: 0 uploads picSave in the background, 1 shares the file at path, and 2
	 * closes the activity with a fade.
	 */
	public Dialog onCreateDialog2(final Context cxt, final String path) {
		int item = R.array.select_dialog_items_3;
		return new AlertDialog.Builder(cxt)
				.setItems(item, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0://up
							BelmerixAsyncTaskUpload taskUpload = new BelmerixAsyncTaskUpload();
							taskUpload.execute();
							break;
						case 1://share
							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							// From showDialog the path is bgTuya, the untouched photo, not the
							// saved drawing.
							File fPath = new File(path);
							Uri uri = Uri.fromFile(fPath);
							shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
							shareIntent.setType("image/*");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT,cxt.getString(R.string.app_name));
							((Activity) cxt).startActivity(Intent.createChooser(shareIntent,
									cxt.getString(R.string.dialog_share_mode)));
							break;
						case 2:// exit
							dialog.dismiss();
							((Activity) cxt).finish();
							((Activity) cxt)
									.overridePendingTransition(
											android.R.anim.fade_in,
											android.R.anim.fade_out);
							break;
						}
					}
				}).create();
	}
	
	private int getColor_2(int id){
		return cxt.getResources().getColor(id);
	}
	 
	/**
	 * Returns "0" once the PNG is written, or "-1" if the output file cannot be opened. The
	 * directory is created first because a FileOutputStream does not create missing parents.
	 */
	private String save() {
		File file = new File(Conf.PHOTO);
		if (!file.exists()) {
			file.mkdirs();
		}
		File picFile = new File(picSave);
		FileOutputStream outStream; 
		try {
			outStream = new FileOutputStream(picFile);
			// The drawing and the overlays are drawn onto mBitmapSave at each save, not onto the
			// on-screen bitmap, where onDraw shows them.
			Canvas canvas = new Canvas(mBitmapSave);
			// Layer order matches onDraw: photo with baked strokes, bottom-right frame, then
			// top-left badge.
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawBitmap(newbm1, mBitmap.getWidth() - view.sx2, 
					sh - view.sy2, null);
			canvas.drawBitmap(newbm2, setSize.getW(10),
					setSize.getH(15), null);
			// 保存图片的质量为100，范围为0~100
			mBitmapSave.compress(Bitmap.CompressFormat.PNG, 100, outStream);
 		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "-1";
		}
		// Reached only after a successful write, so a failed save keeps draw set and the next save
		// or upload tries again.
		draw = false;
		return "0";
	}
	

	private String getStr(int id) {
		return cxt.getResources().getString(id);
	}
 
	
	private final class BelmerixAsyncTaskUpload extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			Log.i("danvy", "result:" + result);
			if(result.equals("0"))
				Toast.makeText(cxt, getStr(R.string.toast_upload_success), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(cxt, getStr(R.string.toast_upload_fail), Toast.LENGTH_SHORT).show();
			// onCancelled is reused as the teardown step, so the progress dialog is closed on
			// completion as well as on cancel.
			onCancelled();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}
		
		public void onCancelled() {
			super.onCancelled();
			stopProgressDialog();
		}
		
		private void startProgressDialog() {
			// Created lazily. Nulling it in stopProgressDialog makes the next task build a fresh
			// dialog with its own message.
			if (dialog == null) {
				dialog = new ProgressDialog(cxt);
				dialog.setMessage(getStr(R.string.dialog_loading));
				dialog.setCancelable(false);
			}
			dialog.show();
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		private void stopProgressDialog() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			String result = "";
			// The return value of save() is ignored here; whether the file exists afterwards
			// decides between uploading and "-1".
			if (draw || !new File(picSave).exists()) {
				save();
			}
			File fPath = new File(picSave);
			if(fPath.exists()){
				 MyHttpClient httpConnect = new MyHttpClient();
				 String urlServer = pre.getString("server", "") + "/tess/api/ips.php";
				 // Keeps the first ten digits of the current millisecond time, which is seconds at
				 // today's scale: 1234567890123 becomes "1234567890".
				 String created = String.valueOf(System.currentTimeMillis()).substring(0,10);
				 String token = pre.getString("token", "");
				 // When no place id is known, the first placeid of tourstop by sequence is used,
				 // and id keeps that value for later uploads.
				 if(Integer.valueOf(id) == 0) {
					 c = db.rawQuery("select placeid from tourstop order by sequence", null);
					 if(c.getCount() > 0){
						 c.moveToFirst(); 
						 id = c.getString(c.getColumnIndex("placeid"));
					 } 
					 c.close();
				 }
				 String[] strs = {created, id, token};
				 result = httpConnect.uploadPic(urlServer, picSave, strs);
			}else{
				result = "-1"; 
			}
			return result;
		}
	}

	private final class BelmerixAsyncTaskSave extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			Log.i("danvy", "result:" + result);
			if (result.equals("0")) {
				Toast.makeText(cxt,getResources().getString(R.string.tuya_toast_path), Toast.LENGTH_SHORT).show();
				// Only a successful save leads to sharing, and the chooser sends picSave, the
				// drawing with its overlays.
				if(signTouch.equals("share")){
					Intent shareIntent = new Intent(
							Intent.ACTION_SEND);
					File fPath = new File(picSave);
					Uri uri = Uri.fromFile(fPath);
				    shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
				    shareIntent.setType("image/*");
				    shareIntent.putExtra(Intent.EXTRA_SUBJECT,cxt.getString(R.string.app_name));
				    ((Activity) cxt).startActivity(Intent.createChooser(shareIntent,
							cxt.getString(R.string.dialog_share_mode)));
				}
			}else
				Toast.makeText(cxt,getResources().getString(R.string.tuya_toast_fail), Toast.LENGTH_LONG).show();
			onCancelled();
		}
		
		public void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}
		
		public void onCancelled() {
			super.onCancelled();
			stopProgressDialog();
		}
		
		private void startProgressDialog() {
			if (dialog == null) {
				dialog = new ProgressDialog(cxt);
				dialog.setMessage(getStr(R.string.tuya_saveing));
				dialog.setCancelable(false);
			}
			dialog.show();
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		private void stopProgressDialog() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
		
		
	 
		@Override
		protected Object doInBackground(Object... params) {
			// With nothing drawn since the last save, the file written then is kept.
			String result = "0";
			if (draw || !new File(picSave).exists()) {
				result = save();
			} 
			return result;
		}
	}

	/**
	 * Builds a confirm/cancel prompt; cancel does nothing, and confirm runs the action chosen by
	 * sign (codes as at the clear button).
	 */
	private Dialog dialog(int messageId, final int sign) {
		/* 创建AlertDialog构造器 */
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

		/* 设置Panel的Icon */
		builder.setIcon(android.R.drawable.ic_dialog_info);

		// 标题
		builder.setTitle(getResources().getString(R.string.dialog_prompt));

		// 内容
		builder.setMessage(getResources().getString(messageId));

		/* 添加AlertDialog.Builder对象的setPositiveButton()方法 */
		builder.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (sign == 0) {
							BelmerixAsyncTaskSave taskSave = new BelmerixAsyncTaskSave();
							taskSave.execute();
						}else if (sign == 1){
							TuyaActivity.this.finish();
						}else if(sign == 2){
							view.remove();
						}else if(sign == 3){
							BelmerixAsyncTaskUpload taskUpload = new BelmerixAsyncTaskUpload();
							taskUpload.execute();
						}else if(sign == 4){
							// Passes the current place id back to CameraActivity and closes this
							// screen, so a new photo starts a fresh drawing.
							intent = new Intent(cxt, CameraActivity.class);
							intent.putExtra("id", id + "");
							cxt.startActivity(intent);
							((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
							TuyaActivity.this.finish();
						}
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		/* 产生一个Alert对象 并return */
		return builder.create();
	}
 
	public class MyView extends View {

		public Path mPath;
		private Canvas mCanvas;
		private Paint mBitmapPaint;
		private Matrix matrix, matrix1;
		/**
		 * In the constructor, sx and sy first hold the photo's scale and are then reused for the
		 * badge's target width and height. sx2 and sy2 keep the frame's drawn size, which onDraw
		 * and save() use to place it.
		 */
		public float sx, sy, sx2, sy2;
		private float fw, fh;
		private float mX, mY;
		private static final float TOUCH_TOLERANCE = 4;

		public MyView(Context context) {
			super(context);
			
			// Tuya
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(0xFF0060FF);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(17);
			mPaint2 = new Paint();
			mPaint2.setAntiAlias(true);
			mPaint2.setDither(true);
			mPaint2.setColor(cxt.getResources().getColor(R.color.white));
			mPaint2.setStyle(Paint.Style.STROKE);
			mPaint2.setStrokeJoin(Paint.Join.ROUND);
			mPaint2.setStrokeCap(Paint.Cap.ROUND);
			
			signPaint2 = true;	
			sign = false;
			mBlur = new BlurMaskFilter(18, BlurMaskFilter.Blur.NORMAL);
			mPaint.setMaskFilter(mBlur);
			mPaint2.setStrokeWidth(6);
			
			
			
			pre = PreferenceManager.getDefaultSharedPreferences(cxt);
			bgCount = pre.getString("pics_key", "1");
			oldBgCount = bgCount;
			bitmap = BitmapFactory.decodeFile(bgTuya);
			// Takes the smaller ratio so the whole photo fits: a 2000×1500 photo on a 1280×800
			// area gives 0.64 and 0.533, so 0.533 is used and the result is about 1067×800.
			sx = sw / (float) bitmap.getWidth();
			sy = sh / (float) bitmap.getHeight();
			if (sx > sy) {
				sx = sy;
			}
			Matrix matrix = new Matrix();
			matrix.preScale(sx, sx);
			mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true).copy(
					Bitmap.Config.ARGB_8888, true);
			// A second mutable copy of the scaled photo, used only by save() as the canvas for the
			// composite.
			mBitmapSave = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true).copy(
					Bitmap.Config.ARGB_8888, true);
			// mCanvas writes into mBitmap, so touch_up bakes finished strokes into the displayed
			// photo.
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);

			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.camera_2);
			fh = bitmap.getHeight();
			fw = bitmap.getWidth();
			sx = setSize.getH(680);
			// The badge's width is setSize.getH(680), and its height follows its aspect ratio: a
			// 400×200 source gives sy = sx × 0.5.
			sy = sx * (fh / fw);
			// scale
			float scaleWidth = sx / bitmap.getWidth();
			float scaleHeight = sy / bitmap.getHeight();
			Matrix matrix1 = new Matrix();
			matrix1.postScale(scaleWidth, scaleHeight);
			newbm2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix1, true);

			// The frame image is chosen by place id; any id without its own case falls to the
			// default frame.
			switch (Bean_place.camer_tuya_placeid) {
			case 0:
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.camera_1);
				break;
			case 164: 
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg164);
				break;
			case 171:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_bg171);
				break; 
			case 172:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_bg172); 
				break;  
			case 214:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg214);
				break; 
			case 216:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg_216);
				break; 
			case 222:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg222);
				break; 
			case 224:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg224);
				break; 
			case 230:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg230);
				break;
			default:
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_bg_default2);
				break;
			}
			fh = bitmap.getHeight();
			fw = bitmap.getWidth();
			sx2 = setSize.getH(475);
			// The frame is scaled to setSize.getH(475) wide, keeping its aspect ratio like the
			// badge.
			sy2 = sx2 * (fh / fw);
			// scale
			scaleWidth = sx2 / bitmap.getWidth();
			scaleHeight = sy2 / bitmap.getHeight();
			matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			newbm1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draw order: photo with baked strokes, the live stroke, badge, frame, and finally the
			// live white core, which is therefore drawn above the overlays.
			canvas.drawColor(cxt.getResources().getColor(R.color.transparent)); // 背景色
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
			canvas.drawBitmap(newbm2, setSize.getW(10), setSize.getH(15), null);
			// Anchors the frame so its right edge meets the scaled photo's right edge and its
			// bottom meets the sh line.
			canvas.drawBitmap(newbm1, mBitmap.getWidth() - sx2, sh
					- sy2, null);
			if(signPaint2)
				canvas.drawPath(mPath, mPaint2);
		}

		public void remove() {
			// Clears the drawing by rebuilding mBitmap from the photo file with the same fit
			// scaling as the constructor. The draw flag and mBitmapSave are left as they are.
			bitmap = BitmapFactory.decodeFile(bgTuya);
			sx = sw / (float) bitmap.getWidth();
			sy = sh / (float) bitmap.getHeight();
			if (sx > sy) {
				sx = sy;
			}
			Matrix matrix = new Matrix();
			matrix.preScale(sx, sx);
			mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true).copy(
					Bitmap.Config.ARGB_8888, true);
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			postInvalidate();// 使用postInvalidate可以直接在线程中更新界面
		}

		private void touch_start(float x, float y) {
			// Each touch begins a new path; earlier strokes already live in mBitmap.
			mPath.reset(); 
			mPath.moveTo(x, y); 
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Movements under 4 px on both axes are ignored. From (100,100) to (110,102), the
			// curve uses (100,100) as control and ends at the midpoint (105,101), which smooths
			// the line.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() { 
			// Closes the path at the last accepted point, paints it into mBitmap with both brushes
			// as selected, then empties it so onDraw does not draw it twice.
			mPath.lineTo(mX, mY);
			mCanvas.drawPath(mPath, mPaint); 
			if(signPaint2)
				mCanvas.drawPath(mPath, mPaint2);	
			mPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY(); 
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Set before the stroke is baked, so any finished stroke marks the picture as
				// changed.
				draw = true;
				touch_up();
			    invalidate();
				break;
			}
			return true;
		}

	}

	/**
	 * Passed to ColorPickerDialog; it sets the brush color and prints the chosen value.
	 */
	ColorPickerDialog.OnColorChangedListener onColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
		public void colorChanged(int color) {
			mPaint.setColor(color);
			System.out.println("color="+color);
		}
	};

	// 当图片颜色改变时调用
	@Override
	public void colorChanged(int color) {
		// Interface implementation with the same effect as onColorChangedListener.
		mPaint.setColor(color);
	}
	
	 
}
