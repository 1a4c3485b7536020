package ixmeria.museum.belmerix.net.cn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole text file, such as the EULA in the assets.
 */
public class ReadTxtFile {

	/**
	 * @param is the file, UTF-8; null when it could not be opened
	 * @return its text, "" for null; on a read error, what was read until then. The stream is
	 *         closed.
	 */
	public static String readTextFile(InputStream is) {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			return out.toString();
		}
	}
}
