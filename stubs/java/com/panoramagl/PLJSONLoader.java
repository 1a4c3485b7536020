// Plain stand-in for the PLJSONLoader class of the outside panorama renderer library, which cannot
// be had. Written from the app's caller (PanoramaActivity): reads a JSON description
// ({"image": "<url>"}, the url as PLUtils.getBitmap takes it) from a "res://type/name" or
// "file://" url and shows that picture as a spherical panorama.
package com.panoramagl;

import android.content.Context;
import android.util.Log;

import com.panoramagl.utils.PLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class PLJSONLoader implements PLILoader {
	private final Context mContext;
	private final String mUrl;

	public PLJSONLoader(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	@Override
	public void load(PLView view) {
		try {
			InputStream in = PLUtils.openStream(mContext, mUrl);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int len; (len = in.read(b)) != -1;)
				out.write(b, 0, len);
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			PLSphericalPanorama panorama = new PLSphericalPanorama();
			panorama.setImage(view.getCurrentGL(),
					PLImage.imageWithBitmap(PLUtils.getBitmap(mContext, json.getString("image")), false));
			view.setPanorama(panorama);
		} catch (Exception e) {
			Log.e("PLJSONLoader", "cannot load " + mUrl + ": " + e);
		}
	}
}
