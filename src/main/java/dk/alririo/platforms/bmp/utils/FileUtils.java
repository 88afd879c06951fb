package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 
 * File utils is used for
 * <ul>
 * <li>creating the temp file for taking photo.</li>
 * <li>getting the extension of a file path.</li>
 * <li>create new normal file.</li>
 * </ul>
 * 
 * 
 */
public class FileUtils {
	private static FileUtils instance;

	public static FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}

		return instance;
	}

	public static final String	UNKNOWN				= "unknown";

	public static final String	TEMP_FILE_SUFFIX	= ".tmp";

	// This will used to append into normal file name
	public static final String	NORMAL_FILE_SUFFIX	= ".jpg";

	/**
	 * getTempFile is used to generate a temp file in the external pictures
	 * directory, or null when external storage is not mounted.
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public File getTempFile(Context context) throws IOException {

		// createTempFile adds its own unique part to the prefix, so two calls in the same
		// millisecond still get different files.
		String timestamp = "IMG_" + System.currentTimeMillis();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return File.createTempFile(timestamp, TEMP_FILE_SUFFIX, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		} else {
			return null;
		}
	}

	/**
	 * Like getTempFile but with a ".jpg" suffix. The file is created on disk, or null is returned
	 * when storage is not mounted.
	 */
	public File getFile(Context context) throws IOException {

		String timestamp = "IMG_" + System.currentTimeMillis();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return File.createTempFile(timestamp, NORMAL_FILE_SUFFIX, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		} else {
			return null;
		}
	}

	public final String getFilePathExtension(String path) {
		String extn;
		if (path != null) {
			int dot = path.lastIndexOf(".");
			// The extension keeps its dot and searches the whole path. "a/b.jpg" gives ".jpg",
			// "a.b/c" gives ".b/c", and a path with no dot gives "unknown".
			extn = dot >= 0 ? path.substring(dot, path.length()) : UNKNOWN;
		} else {
			extn = UNKNOWN;
		}
		return extn;
	}
}
