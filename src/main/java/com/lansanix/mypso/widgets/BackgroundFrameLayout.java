/*
 * A FrameLayout that puts the app's shared background drawable on itself from every constructor,
 * so layouts get it without setting it in XML.
 */
package com.lansanix.mypso.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.Utils;

public class BackgroundFrameLayout extends FrameLayout {
    public BackgroundFrameLayout(Context context) {
        super(context);
        init();
    }

    public BackgroundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init() {
        // On Jelly Bean and later the drawable is set through setBackground; older releases use
        // the background calls that exist below that level.
        if (Utils.hasJellyBean()) {
            setBackground(getResources().getDrawable(R.drawable.background));
        } else {
            setBackgroundResource(R.drawable.background);
            setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
        }
    }
}
