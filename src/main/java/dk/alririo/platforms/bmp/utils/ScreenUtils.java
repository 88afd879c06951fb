/*
 * Reads the default display's metrics from an activity and returns the screen size as a
 * two-element array, width first and height second. One form is in pixels with a fixed status-bar
 * allowance taken off the height; the other converts the raw size to density-independent units.
 */
package dk.alririo.platforms.bmp.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

	public static final int LOW_DPI_STATUS_BAR_HEIGHT = 40;

	public static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 65;

	public static final int HIGH_DPI_STATUS_BAR_HEIGHT = 98;

	public static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 130;

	public static final int XXHIGH_DPI_STATUS_BAR_HEIGHT = 196;

	public static int[] getScreenDimensions(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = 0;

		// The allowance is chosen by density bucket. Any densityDpi not listed, such as a TV or
		// in-between density, matches no case, so the height stays 0. Example: medium density with
		// heightPixels 800 gives 800 - 65 = 735.
		switch (metrics.densityDpi) {

		case DisplayMetrics.DENSITY_LOW:
			screenHeight = metrics.heightPixels - LOW_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			screenHeight = metrics.heightPixels - MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			screenHeight = metrics.heightPixels - HIGH_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			screenHeight = metrics.heightPixels - XHIGH_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_XXHIGH:
			screenHeight = metrics.heightPixels - XXHIGH_DPI_STATUS_BAR_HEIGHT;
			break;

		}

		return new int[] { screenWidth, screenHeight };
	}

	public static int[] getScreenDimensionsInDp(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeightInPixels = metrics.heightPixels;
		int screenWidthInPixels = metrics.widthPixels;
		// The cast truncates: 1080 pixels at density 2.625 is 411.43, which is returned as 411.
		int screenWidth = (int) (screenWidthInPixels / metrics.density);
		int screenHeight = (int) (screenHeightInPixels / metrics.density);
		return new int[] { screenWidth, screenHeight };

	}
}
