/*
 * Plays bitmaps as a frame animation at a fixed point: nextFrame returns the frame due now, holds
 * each one for duration milliseconds, then loops or returns null after the last frame.
 */
package ixmeria.museum.belmerix.net.cn.compass;

import android.graphics.Bitmap;

import java.util.Date;

public class AnimationDraw {
	protected float x;
	protected float y;
	protected Bitmap[] bitmaps;
	protected long duration;
	protected boolean repeat;

	protected Long lastBitmapTime;
	protected int step;

	/**
	 * With one frame and repeat set, nextFrame never returns null.
	 */
	public AnimationDraw(float x, float y,Bitmap bitmap, long duration) {
		this.x = x;
		this.y = y;
		this.bitmaps = new Bitmap[1];
		this.bitmaps[0] = bitmap;
		this.duration = duration;
		this.repeat = true;
		this.lastBitmapTime = null;
		this.step = 0;
	}

	public AnimationDraw(float x, float y, Bitmap[] bitmaps, long duration, boolean repeat) {
		this.x = x;
		this.y = y;
		this.bitmaps = bitmaps;
		this.duration = duration;
		this.repeat = repeat;
		this.lastBitmapTime = null;
		this.step = 0;
	}

	public Bitmap nextFrame() {
		Bitmap result = null;
		// Past the last frame, clearing the timestamp sends the repeat case into the restart
		// branch below.
		if (step >= bitmaps.length) {
			if (!repeat)
				return null;
			else
				this.lastBitmapTime = null;
		}

		if (this.lastBitmapTime == null) {
			this.lastBitmapTime = new Date().getTime();
			this.step = 0;
			result = this.bitmaps[0];
		} else {
			long nowTime = System.currentTimeMillis();
			// The call that finds the interval passed still returns the current frame and only
			// advances step, so the new frame shows from the next call.
			if (nowTime - this.lastBitmapTime <= duration) {
				result = this.bitmaps[this.step];
			} else {
				this.lastBitmapTime = nowTime;
				result = this.bitmaps[this.step++];
			}
		}
		return result;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
