package dk.alririo.platforms.bmp.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The copies leave both streams open; a failed copy is printed and reported as
 * false.
 */
public class IOUtilities {

	private static final int BUFFER_SIZE = 8 * 1024;

	public static boolean copy(InputStream in, OutputStream out) {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes all of data to out. Returns false for null data.
	 */
	public static boolean copy(byte[] data, OutputStream out) {
		if (data == null) {
			return false;
		}
		try {
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
