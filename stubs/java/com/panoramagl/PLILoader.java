// Plain stand-in for the PLILoader interface of the outside panorama renderer library, which
// cannot be had. Written from the app's caller (PanoramaActivity): loads a panorama into a view.
package com.panoramagl;

public interface PLILoader {
	void load(PLView view);
}
