package cn.net.belmerix.museum.ixmeria.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.net.belmerix.expo.utils.DeviceInfo;
import cn.net.belmerix.expo.utils.ViewSizeTool;

import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;

/**
 * execute(view, url, path): downloads url to the file path and shows it in the view, as the
 * picture of an ImageView or as the background of any other view. A path ending in "/" is a
 * folder; the file there is named by the url's first parameter value, the image id
 * ("...?getimagefile=12&token=..." gives "12"). A file that already decodes is shown without a
 * download. The view is then resized to the picture's aspect ratio at its present width
 * (AsyncImageLoaderNoResize leaves the size alone).
 */
public class AsyncImageLoader extends AsyncTask<Object, Void, Drawable> {
	private final String TAG = "AsyncImageLoader";
	protected boolean resize = true;
	private View view;

	@Override
	protected Drawable doInBackground(Object... params) {
		view = (View) params[0];
		String url = (String) params[1];
		String path = (String) params[2];
		File file = new File(path);
		if (path.endsWith("/") || file.isDirectory()) {
			String name = url.substring(url.indexOf('=') + 1);
			if (name.indexOf('&') >= 0) {
				name = name.substring(0, name.indexOf('&'));
			}
			file = new File(path, name);
		}
		Drawable d = Drawable.createFromPath(file.getPath());
		if (d == null) {
			// Written beside the target and renamed over it, so no reader sees half a file.
			File temp = new File(file.getPath() + ".tmp");
			temp.delete();
			try {
				MyHttpClient httpClient = new MyHttpClient();
				DownloadDB.downImageFile(url, temp.getName(), file.getParent(), httpClient);
				httpClient.close();
				temp.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
				temp.delete();
			}
			d = Drawable.createFromPath(file.getPath());
			if (d == null) {
				// An error page is not a picture: drop it, so the next call downloads again.
				Log.i(TAG, "no picture from " + url);
				file.delete();
			}
		}
		return d;
	}

	@Override
	protected void onPostExecute(Drawable d) {
		super.onPostExecute(d);
		if (d == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(d);
		} else {
			view.setBackground(d);
		}
		if (resize) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int width = lp != null && lp.width > 0 ? lp.width : view.getWidth();
			if (width <= 0) {
				width = DeviceInfo.screenWidth;
			}
			if (width > 0) {
				ViewSizeTool.resetImageViewSize(view, d, width);
			}
		}
	}
}
