package ixmeria.museum.belmerix.net.cn;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * A dialog that offers every colour on a drawn palette. The hue runs from left to right; the
 * upper half fades to white and the lower half to black. The strip below shows the colour the
 * dialog was opened with. A tap on either hands that colour to the listener and closes the
 * dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ColorPickerView(getContext()));
	}

	private class ColorPickerView extends View {

		/** Red, yellow, green, cyan, blue, magenta and red again: the hue circle laid flat. */
		private final int[] mHues = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
				0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
		private Paint mPaint = new Paint();
		private int mWidth, mPaletteHeight, mStripHeight;

		ColorPickerView(Context cxt) {
			super(cxt);
			float density = cxt.getResources().getDisplayMetrics().density;
			mWidth = (int) (280 * density);
			mPaletteHeight = (int) (200 * density);
			mStripHeight = (int) (48 * density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec),
					resolveSize(mPaletteHeight + mStripHeight, heightMeasureSpec));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A small screen may give less room than asked for; the strip keeps its height.
			mWidth = w;
			mPaletteHeight = h - mStripHeight;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float half = mPaletteHeight / 2f;
			mPaint.setShader(new LinearGradient(0, 0, mWidth, 0, mHues, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, mWidth, mPaletteHeight, mPaint);
			// White over the upper half and black over the lower half, each opaque at the edge
			// and clear at the middle line.
			mPaint.setShader(new LinearGradient(0, 0, 0, half, Color.WHITE, Color.TRANSPARENT,
					Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, mWidth, half, mPaint);
			mPaint.setShader(new LinearGradient(0, half, 0, mPaletteHeight, Color.TRANSPARENT,
					Color.BLACK, Shader.TileMode.CLAMP));
			canvas.drawRect(0, half, mWidth, mPaletteHeight, mPaint);
			mPaint.setShader(null);
			mPaint.setColor(mInitialColor);
			canvas.drawRect(0, mPaletteHeight, mWidth, mPaletteHeight + mStripHeight, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int color;
				if (event.getY() >= mPaletteHeight) {
					color = mInitialColor;
				} else {
					color = colorAt(event.getX(), event.getY());
				}
				mListener.colorChanged(color);
				dismiss();
			}
			return true;
		}

		/**
		 * The colour drawn at (x, y): the hue at x, mixed with white or black by the distance
		 * from the middle line, as the gradients in onDraw mix them.
		 */
		private int colorAt(float x, float y) {
			float hue = Math.max(0, Math.min(x / mWidth, 1)) * 360;
			if (hue >= 360) {
				hue = 0;
			}
			int pure = Color.HSVToColor(new float[] { hue, 1, 1 });
			float half = mPaletteHeight / 2f;
			float amount;
			int mix;
			if (y < half) {
				amount = 1 - Math.max(0, y) / half;
				mix = 255;
			} else {
				amount = Math.min((y - half) / half, 1);
				mix = 0;
			}
			return Color.rgb(blend(Color.red(pure), mix, amount),
					blend(Color.green(pure), mix, amount), blend(Color.blue(pure), mix, amount));
		}

		private int blend(int from, int to, float amount) {
			return Math.round(from + (to - from) * amount);
		}
	}
}
