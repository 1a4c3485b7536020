// Plain stand-in for the camera object of the outside panorama renderer library, which cannot be
// had. Written from the app's caller (PanoramaActivity), which only switches the field of view
// (zoom) gesture off.
package com.panoramagl;

public class PLCamera {
	/**
	 * The flat stand-in has no zoom gesture at all, so the view already behaves as with the field
	 * of view switched off; the call is accepted and changes nothing.
	 */
	public void setFovEnabled(boolean enabled) {
	}
}
