// Plain stand-in for the PLIPanorama interface of the outside panorama renderer library, which
// cannot be had. Written from the app's caller (PanoramaActivity): a panorama that PLView shows.
package com.panoramagl;

public interface PLIPanorama {
	/** The picture to show, or null. */
	PLImage getImage();
}
