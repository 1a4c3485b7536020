package ixmeria.museum.belmerix.net.cn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files of the app's cache folder read-only as content:// links, for shares that grant read access.
 */
public class CacheFileProvider extends ContentProvider {
	public static final String AUTHORITY = "ixmeria.museum.belmerix.net.cn.files";

	/** The link another app can open for a file of the cache folder (with a read grant). */
	public static Uri uriFor(File file) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// a path kept inside the cache folder
			String dir = new File(Conf.SDCARD).getCanonicalPath() + File.separator;
			File file = new File(dir, uri.getPath()).getCanonicalFile();
			if (!file.getPath().startsWith(dir))
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		String type = name == null ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		return type != null ? type : "image/*";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
