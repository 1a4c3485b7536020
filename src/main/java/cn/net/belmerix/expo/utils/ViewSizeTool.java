package cn.net.belmerix.expo.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class ViewSizeTool {
	/**
	 * Gives the view the width realWidth and the height that keeps the drawable's aspect ratio,
	 * e.g. a 400x300 picture at 1080 gets 1080x810. The view's own LayoutParams (and margins) are
	 * kept; a drawable without a size changes nothing.
	 */
	public static void resetImageViewSize(View view, Drawable d, int realWidth) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		int height = (int) ((float) h * realWidth / w);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(realWidth, height);
		} else {
			lp.width = realWidth;
			lp.height = height;
		}
		view.setLayoutParams(lp);
	}
}
