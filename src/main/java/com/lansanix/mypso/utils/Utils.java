package com.lansanix.mypso.utils;

import android.app.Activity;
import android.content.Context;

import com.lansanix.mypso.Constants;

import dk.alririo.platforms.bmp.utils.ScreenUtils;

/**
 * Screen and platform helpers of the app.
 */
public class Utils {

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean hasJellyBean() {
        return Constants.SUPPORTS_JELLYBEAN;
    }

    /**
     * {width, height} in pixels, as the platform's ScreenUtils gives them.
     */
    public static int[] getScreenDimensions(Activity activity) {
        return ScreenUtils.getScreenDimensions(activity);
    }
}
