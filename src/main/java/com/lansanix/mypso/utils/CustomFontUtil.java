/*
 * Maps a Font choice to a Typeface loaded from a bundled AcademySans .ttf asset, and turns a
 * stored integer code back into a Font. Font.get reverses the code through a table that is filled
 * once when the enum loads.
 */
package com.lansanix.mypso.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class CustomFontUtil {
    /**
     * get the requested Typeface
     * @param context   needed to get the asset manager
     * @param customFont    the chosen Font to instantiate
     * @return  the Typeface
     */
    public static Typeface getTypeface(Context context, Font customFont) {
        Typeface tf;
        // A new Typeface is read from assets on every call, and nothing here caches it. A null
        // customFont throws NullPointerException at the switch.
        switch(customFont){
            case BOLD:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-Bold.ttf");
                break;
            case BOLD_ITALIC:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-BoldItalic.ttf");
                break;
            case DEMI_BOLD:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-DemiBold.ttf");
                break;
            case DEMI_BOLD_ITALIC:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-DemiBoldItalic.ttf");
                break;
            case HEAVY:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-Heavy.ttf");
                break;
            case HEAVY_ITALIC:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-HeavyItalic.ttf");
                break;
            case ITALIC:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-Italic.ttf");
                break;
            case LIGHT:
            // LIGHT and any unmatched value share the Light font.
            default:
                tf = Typeface.createFromAsset(context.getAssets(), "AcademySans-Light.ttf");
                break;
        }
        return tf;
    }

    public enum Font {
        BOLD(0),
        BOLD_ITALIC(1),
        DEMI_BOLD(2),
        DEMI_BOLD_ITALIC(3),
        HEAVY(4),
        HEAVY_ITALIC(5),
        ITALIC(6),
        LIGHT(7);


        /**
         * This is the code used as the lookup key; codes run 0 to 7 in declaration order.
         */
        private Integer value;

        private static final Map<Integer, Font> lookup = new HashMap<Integer, Font>();

        static {
            // This runs once, when the enum class initialises, so lookup is complete before any
            // get call.
            for (Font w : EnumSet.allOf(Font.class)) {
                lookup.put(w.value, w);
            }
        }

        private Font(int value) {
            this.value = value;
        }

        public static Font get(int code) {
            // Returns null for a code with no constant, such as 8 or -1.
            return lookup.get(code);
        }
    }
}
