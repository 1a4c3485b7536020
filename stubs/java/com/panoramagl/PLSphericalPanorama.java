// Plain stand-in for the PLSphericalPanorama class of the outside panorama renderer library,
// which cannot be had. Written from the app's caller (PanoramaActivity): holds one equirectangular
// picture, which the stand-in PLView shows flat.
package com.panoramagl;

import javax.microedition.khronos.opengles.GL10;

public class PLSphericalPanorama implements PLIPanorama {
	private PLImage mImage;

	/** The GL context is not needed by the flat stand-in and may be null. */
	public void setImage(GL10 gl, PLImage image) {
		mImage = image;
	}

	@Override
	public PLImage getImage() {
		return mImage;
	}
}
