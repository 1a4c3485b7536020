package ixmeria.museum.belmerix.net.cn;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * get image Uri file in SD card
 *
 */
public class GetFileUri {

    /**
     * get file Uri from /sdcard/.belmerix.ixmeria.museum/
     *
     * @param file file name
     * @return file Uri, or null if external storage is not mounted
     */
    public static Uri getFileinSD(String file) {
        Uri uri;
        // Only mounted external storage yields a Uri; any other state returns null, so callers
        // must check for null before use.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            System.out.println("uri ==> ");

            File sdDir = Environment.getExternalStorageDirectory();
            Log.i("tag", "sdDir ==> " + sdDir.toString());
            // java.io.File collapses the repeated separators, so the path resolves to the hidden
            // app folder directly under the storage root.
            File file1 = new File(sdDir, File.separator + "/.belmerix.ixmeria.museum/" + File.separator + file);

            /******* 获取图片URI *******/
            uri = Uri.parse("file://" + file1.getAbsolutePath());
            Log.i("tag", "uri ==> " + uri.toString());
            System.out.println("uri ==> " + uri.toString());
        } else {
            System.out.println("NULL");
            uri = null;
        }
        return uri;
    }
}
