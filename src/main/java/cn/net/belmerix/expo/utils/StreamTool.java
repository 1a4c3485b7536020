package cn.net.belmerix.expo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
	/**
	 * Reads the stream to its end and returns all its bytes. The stream is left open.
	 */
	public static byte[] input2byte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 10];
		int length;
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}
}
