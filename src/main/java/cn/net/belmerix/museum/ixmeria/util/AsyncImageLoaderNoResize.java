package cn.net.belmerix.museum.ixmeria.util;

/**
 * AsyncImageLoader that shows the picture without changing the view's size.
 */
public class AsyncImageLoaderNoResize extends AsyncImageLoader {

	public AsyncImageLoaderNoResize() {
		resize = false;
	}
}
