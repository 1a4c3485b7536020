package cn.net.belmerix.museum.ixmeria.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DensityUtil {
	/**
	 * Converts value, given in unit (a TypedValue.COMPLEX_UNIT_* constant), into pixels with the
	 * screen's metrics, rounded; e.g. 20 dip on a density 3 screen gives 60.
	 */
	public static int sp2px(int value, int unit) {
		return (int) (TypedValue.applyDimension(unit, value,
				Resources.getSystem().getDisplayMetrics()) + 0.5f);
	}
}
