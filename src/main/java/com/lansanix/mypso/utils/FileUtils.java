/*
 * Creates uniquely named image files in the app's external pictures directory and extracts file
 * extensions from paths. One shared instance comes from getInstance, which creates it lazily on
 * the first call.
 */
package com.lansanix.mypso.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static final String TEMP_FILE_SUFFIX = ".tmp";
    public static final String NORMAL_FILE_SUFFIX = ".jpg";
    public static final String UNKNOWN = "unknown";

    private static FileUtils instance;

    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }

        return instance;
    }

    public File getTempFile(Context context) throws IOException {
        File mediaFile = null;
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	// createTempFile adds its own random part after the "IMG_<millis>" prefix and creates
        	// the empty file, so two calls in the same millisecond still get distinct files. When
        	// external storage is not mounted, null is returned instead.
        	mediaFile = File.createTempFile(imageFileName, TEMP_FILE_SUFFIX, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        }
    
        return mediaFile;
    }

    public File getFile(Context context) throws IOException {
    	File mediaFile = null;
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	// This works the same as getTempFile but uses a .jpg suffix. Nothing here deletes the
        	// file afterwards.
        	mediaFile = File.createTempFile(imageFileName, NORMAL_FILE_SUFFIX, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        }
    
    	return mediaFile;
    }

    public final String getFilePathExtension(String filePath) {
        // The result includes the dot: "photo.jpg" gives ".jpg". A path whose file name has no dot,
        // the file name without a dot, or a null path, gives UNKNOWN, which has no dot.
        if (filePath == null) {
            return UNKNOWN;
        }
        int dot = filePath.lastIndexOf(".");
        // Comparing against the last separator keeps a dot in a directory name from counting:
        // "a.b/c" has its dot at 1 and its separator at 3, so it gives UNKNOWN.
        return dot > filePath.lastIndexOf(File.separator) ? filePath.substring(dot, filePath.length()) : UNKNOWN;
    }
}
