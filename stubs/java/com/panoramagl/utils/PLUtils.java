// Plain stand-in for the PLUtils class of the outside panorama renderer library, which cannot be
// had. Written from the app's caller (PanoramaActivity): decodes a picture from a url.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PLUtils {
	/** Pictures are decoded at most this wide and high (halving as often as needed). */
	private static final int MAX_SIDE = 4096;

	/**
	 * Opens "file:///path" or "res://type/name" (a resource of the app, e.g. res://raw/json_x).
	 */
	public static InputStream openStream(Context context, String url) throws IOException {
		if (url.startsWith("file://"))
			return new FileInputStream(url.substring("file://".length()));
		if (url.startsWith("res://")) {
			String[] parts = url.substring("res://".length()).split("/", 2);
			int id = parts.length == 2 ? context.getResources().getIdentifier(parts[1], parts[0],
					context.getPackageName()) : 0;
			if (id == 0)
				throw new IOException("no resource " + url);
			return context.getResources().openRawResource(id);
		}
		throw new IOException("unknown url " + url);
	}

	/** The decoded picture, or null when it cannot be read. */
	public static Bitmap getBitmap(Context context, String url) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = openStream(context, url);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = openStream(context, url);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
