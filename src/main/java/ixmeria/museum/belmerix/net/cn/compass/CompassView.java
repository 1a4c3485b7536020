/*
 * Draws a compass screen in which two dial bitmaps turn slowly in opposite directions. The heading
 * and vertical angle passed in through setDegree are checked against ranges loaded from the
 * compass table for one host place. A worker thread started by the constructor turns the dials
 * every 100 ms and asks for a redraw. Each onDraw draws the image of any matching row and stores
 * its target id for getCount; with no match it draws a default overlay and the id is -1.
 */
package ixmeria.museum.belmerix.net.cn.compass;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import ixmeria.museum.belmerix.net.cn.BitmapCache;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompassView extends View implements Runnable {

	private PointF mPointBase = new PointF();
	private int count = 0, getW, getH, w, h, img_w, img_h, img_w2, img_h2;
	private Bitmap bm, bm1, bm2;
	private Paint mPaint = new Paint();
	private SetSize size;
	private BitmapCache bmp;
	Matrix mat1 = new Matrix();
	private float degree, degree2, degreeZ, x1Max, x1Min, x2Max, x2Min, y1Max,
			y1Min, y2Max, y2Min, d;
	/**
	 * Parallel lists indexed by row: heading bounds, vertical bounds, target ids and image ids all
	 * share index i, and sum is their length.
	 */
	private ArrayList<Float> arrX1Max = new ArrayList<Float>(), arrX1Min = new ArrayList<Float>(),
			arrY1Max = new ArrayList<Float>(), arrY1Min = new ArrayList<Float>();
	private ArrayList<String> arrImage = new ArrayList<String>(), arrId = new ArrayList<String>();
	/**
	 * sign is true at the start of each frame and any match clears it, so after the loop it tells
	 * whether no row matched.
	 */
	private boolean signjudge, sign = true;
	private Context cxt;
	private int sw, sh, sw1, sh1, sw2, sh2, sum;
	private List<AnimationDraw> animationDraws;
	private List<AnimationDraw> buffers;
	private Thread thread;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public CompassView(Context context, int sw, int sh, SQLiteDatabase db,
			BitmapCache bmp, SetSize size, String str) {
		super(context);
		// Halved so that sw and sh are the centre point every bitmap is drawn around.
		this.sw = sw / 2;
		this.sh = sh / 2;
		this.bmp = bmp;
		cxt = context;
		this.size = size;
		this.img_h = size.getH(1138);
		this.img_w = size.getW(1137);
		bm1 = bmp.getBitmap(R.drawable.pic1, context, size.getW(821),
				size.getH(821));
		sw1 = bm1.getWidth();
		sh1 = bm1.getHeight();
		bm2 = bmp.getBitmap(R.drawable.pic2, context, size.getW(711),
				size.getH(711));
		sw2 = bm2.getWidth();
		sh2 = bm2.getHeight();
		Cursor cursor = db.rawQuery(
				"select * from compass where hostplaceid = ?", new String[] { str });
		if (cursor.getCount() > 0)
			while (cursor.moveToNext()) {
				float x1Max = cursor.getFloat(cursor.getColumnIndex("degree"))
						+ cursor.getFloat(cursor
								.getColumnIndex("degreerange"));
				if (x1Max > 360)
					x1Max -= 360;
				arrX1Max.add(x1Max);
				// Bounds below 0 or above 360 wrap into 0..360. For example, degree 10 with range 20
				// gives min 350 and max 30, and degree 350 gives min 330 and max 10, so min > max
				// marks a range that crosses 0.
				float x1Min = cursor.getFloat(cursor.getColumnIndex("degree"))
						- cursor.getFloat(cursor.getColumnIndex("degreerange"));
				if (x1Min < 0)
					x1Min += 360;
				arrX1Min.add(x1Min);
				// Vertical bounds are not wrapped: horizon 10 with range 5 gives 5 to 15.
				arrY1Max.add(cursor.getFloat(cursor.getColumnIndex("horizon"))
						+ cursor.getFloat(cursor.getColumnIndex("horizonrange")));
				arrY1Min.add(cursor.getFloat(cursor.getColumnIndex("horizon"))
						- cursor.getFloat(cursor.getColumnIndex("horizonrange")));
				arrId.add(cursor.getString(cursor
						.getColumnIndex("targetplaceid")));
				arrImage.add(cursor.getString(cursor
						.getColumnIndex("showimageid")));
			}
		cursor.close();
		sum = arrX1Max.size();
		animationDraws = new ArrayList<AnimationDraw>();
		buffers = new ArrayList<AnimationDraw>();
		// The thread runs until it is interrupted, which onDetachedFromWindow does.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread.interrupt();
	}

	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.CYAN);
		mPaint.setTextSize(30);
		setUI(canvas, -degree2, bm1);
		setUI(canvas, degree2, bm2);
		for (int i = 0; i < sum; i++) {
			
			// Bounds are exclusive; with min 350 and max 30, heading 5 passes the first test and
			// heading 180 fails both.
			if (arrX1Min.get(i) > arrX1Max.get(i))
				signjudge = degree < arrX1Max.get(i)
						|| degree > arrX1Min.get(i);
			else
				signjudge = degree > arrX1Min.get(i)
						&& degree < arrX1Max.get(i);
			if (signjudge)
				if (degreeZ > arrY1Min.get(i) && degreeZ < arrY1Max.get(i)) {
					// A blank target id is replaced by -1 in the list itself so Integer.valueOf
					// can parse it; any other non-numeric id throws NumberFormatException.
					if(arrId.get(i).trim().equals(""))
					{
						arrId.set(i, "-1");
					}
					// When several rows match, all their images are drawn and count keeps the id
					// of the last one.
					count = Integer.valueOf(arrId.get(i));
					setUI(canvas, d, bmp.getBitmap(arrImage.get(i), cxt));// 根据方向，垂直角，获取所要显示的图片。
					setUI(canvas, 0f, bmp.getBitmap(R.drawable.pic4, cxt,
							img_w, img_h));
					sign = false;
				}
		}

		if (sign) {
			count = -1;
			setUI(canvas, 0f, bmp.getBitmap(R.drawable.pic3, cxt, img_w,
					img_h));
		}
		sign = true;

	}

	/**
	 * Puts the bitmap's centre at (sw, sh), then rotates it by f degrees about that centre; for a
	 * 200x100 bitmap with sw 540 and sh 960 the translation is (440, 910).
	 */
	private void setUI(Canvas canvas, Float f, Bitmap bm) {
		mat1.reset();
		w = bm.getWidth() / 2;
		h = bm.getHeight() / 2;
		mat1.setTranslate(sw - w, sh - h);
		// preRotate is applied before the translation, so the pivot (w, h) is in the bitmap's own
		// coordinates.
		if (f != 0)
			mat1.preRotate(f, w, h);
		canvas.drawBitmap(bm, mat1, mPaint);
	}

	private void setBomb(Canvas canvas)
	{
		synchronized(this)
		{
			if(!buffers.isEmpty())
			{
				animationDraws.addAll(buffers);
				buffers.clear();
			}
		}
		
		if(!animationDraws.isEmpty())
		{
			Iterator<AnimationDraw> bombIt = animationDraws.iterator();
			while(bombIt.hasNext())
			{
				AnimationDraw bomb = bombIt.next();
				Bitmap bitmap = bomb.nextFrame();
				if(bitmap == null)
				{
					bombIt.remove();
					continue;
				}
				canvas.drawBitmap(bitmap, bomb.getX()-sw, bomb.getY()-sh, null);
			}
		}
	}
	
	/**
	 * Only stores the angles; the next redraw, which the worker thread requests at most 100 ms
	 * later, uses them.
	 */
	public void setDegree(float degree, float degreeZ, float d) {
		this.degree = degree;
		this.degreeZ = degreeZ;
		this.d = d;
	}

	@Override
	public void run() {
		// sleep clears the interrupt flag when it throws, so the flag is set again to end the loop
		// after this pass.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Adds 0.5 degrees every 100 ms, about 5 degrees a second; the value is never wrapped.
			degree2 = (float) (degree2 + 0.5);
			postInvalidate();
		}
	}

	public int getCount() {
		return count;
	}
	
	/**
	 * Queues under the view's monitor, the same lock setBomb holds while moving buffers into
	 * animationDraws, so the two threads never change the lists at once.
	 */
	public void addAnimationDraw(AnimationDraw bomb)
	{
		synchronized(this)
		{
			buffers.add(bomb);
		}
	}
}
