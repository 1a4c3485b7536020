// Plain stand-in for the PLImage class of the outside panorama renderer library, which cannot be
// had. Written from the app's caller (PanoramaActivity): wraps a Bitmap.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
	private final Bitmap mBitmap;

	private PLImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/** With copy, the image keeps its own copy of the bitmap. A null bitmap gives an empty image. */
	public static PLImage imageWithBitmap(Bitmap bitmap, boolean copy) {
		if (bitmap != null && copy)
			bitmap = bitmap.copy(bitmap.getConfig(), false);
		return new PLImage(bitmap);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
