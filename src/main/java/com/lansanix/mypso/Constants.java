/*
 * App-wide constants layered on the platform's BmpConstants: tracker group keys, gender codes,
 * timeouts, preference names, an HTML head with inline styles, and color palettes. The static
 * block sets the inherited DEBUG_MODE and HTTPS_MODE flags when the class is first initialized.
 * These are the same values ApplicationController.onCreate assigns, so both paths agree whichever
 * runs first.
 */
package com.lansanix.mypso;

import dk.alririo.platforms.bmp.BmpConstants;

public class Constants extends BmpConstants {

    static {
        DEBUG_MODE = BuildConfig.DEBUG;
        HTTPS_MODE = true;
    }

    // App info
    public static final String INVICTUS_LOG_TAG = "Invictus";

    // Tracker groups
    public static final String TRACKING_TIPS_GROUP = "INVICTUS_TRACKING_TIPS";
    public static final String STATISTICS_GROUP = "INVICTUS_STATISTICS";
    public static final String PHOTOS_GROUP = "INVICTUS_PHOTOS";

    public static final String SYMPTOMS_GROUP = "INVICTUS_SYMPTOMS";
    public static final String TRIGGERS_GROUP = "INVICTUS_TRIGGERS";

    public static final String INVICTUS_SYMPTOMS_QUESTION_ADHERENCE = "INVICTUS_SYMPTOMS_QUESTION_ADHERENCE";
    public static final String INVICTUS_SYMPTOMS_ARE_YOU_TAKING_MEDICATION = "INVICTUS_SYMPTOMS_ARE_YOU_TAKING_MEDICATION";

    //Colors for the symptom scale
    public static final int[] SYMPTOM_SCALE_COLORS = {R.color.green, R.color.darkGreen, R.color.yellow, android.R.color.holo_orange_dark, R.color.red};

    //User info
    public static final int UNKNOWN = 0;
    /**
     * Gender codes follow UNKNOWN = 0, so a zero-initialized field reads as unknown; any new code
     * needs its own distinct value.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 2;

    /**
     * Two seconds, held as a long.
     */
    public static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000;
    public static final String USER_ENCRYPTED_PREFS = "encrypted_prefs";
	public static final String USER_PASSWORD_KEY = "user_password";

    //CSS
    public static final String DEFAULT_CSS_STYLES = "<head><script>function go(toAnchor){window.location.hash=toAnchor;}</script><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\">body { font-family: sans-serif; line-height: 120%; font-size: 16px; color: #000000; background-color: transparent;; margin-bottom:0px;}div.leftmargin { left: 50px; position: absolute; }h2 { color: #444444; font-size: 20px; margin-top: 0px; margin-bottom: 4px; display: block; }p { margin-top:0px;\t}table{width:100%;margin-bottom:1.2em; margin-left:0px; position:relative;left:-2px;}td:first-child{ width:80%; }td{ background-color:#cccccc; padding:0.7em;color:white; }</style></head>";

    public static final String ALLOWED_USER_ROLE = "Application User 2";

    /**
     * Width and height bounds are both 400, which makes the limit square.
     */
    public static final int IMG_MAX_HEIGHT = 400;
    public static final int IMG_MAX_WIDTH = 400;

	public static final int MAERSK_PULL_TO_CLOSE_DELAY_TIME = 200; // ms
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; the product is computed in int arithmetic, where it still
	 * fits, and is then widened to long.
	 */
	public static final long MAX_TIME_BEFORE_LOGOUT_MS = 30 * 60 * 1000; // 30 min

	/**
	 * Eight color resource ids; an index of 8 or more throws ArrayIndexOutOfBoundsException, so a
	 * caller cycling through series would need to wrap with % CHART_COLORS.length.
	 */
	public static final int[] CHART_COLORS = {R.color.i_purple, R.color.i_light_purple, R.color.i_light_pink, R.color.i_blue1, R.color.i_blue2, R.color.i_blue3, R.color.i_blue4, R.color.i_green};
}
