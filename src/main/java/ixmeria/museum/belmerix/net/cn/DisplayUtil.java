/*
 * Converts between pixels and density-independent or scale-independent units using the screen's
 * density and scaledDensity, rounding each result to an int; px2sp also records in signScale
 * whether the screen counts as small.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.Context;

public class DisplayUtil {

	/**
	 * Shared static flag, last written by px2sp: true when scaledDensity is below 1 or the screen
	 * is 320 by 480 pixels.
	 */
	public static boolean signScale=false;

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context cxt, float pxValue) {
		final float scale = cxt.getResources().getDisplayMetrics().density;
		if (scale < 1.0F) {
			// Adding 0.5 before the int cast rounds positive results half up: 30px at density 1.5
			// gives 20.5, which casts to 20.
			return (int) (pxValue / scale + 0.5f);
		} else {
			return (int) (pxValue / scale + 0.5f);
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(float dipValue, Context cxt) {
		final float scale = cxt.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素)(字体单位) 的单位 转成为 sp
	 */
	public static int px2sp(Context cxt, float pxValue) {
		final float fontScale = cxt.getResources().getDisplayMetrics().scaledDensity;
		if (fontScale < 1.0F
				|| (cxt.getResources().getDisplayMetrics().widthPixels == 320 && cxt
						.getResources().getDisplayMetrics().heightPixels == 480)) {
			signScale = true;
			return (int) (pxValue / fontScale + 0.5f);
		} else {
			signScale = false;
			return (int) (pxValue / fontScale + 0.5f);
		}
	}

	/**
	 * 根据手机的分辨率从 sp(字体单位) 的单位 转成为 px
	 */
	public static int sp2px(Context cxt, float spValue) {
		final float fontScale = cxt.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
