/*
 * A Button whose typeface comes from CustomFontUtil, chosen by the Font XML attribute or later
 * through setCustomFont.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.CustomFontUtil;

public class CusFontButton extends Button {

    /**
     * Used by the context-only constructor, which reads no attributes.
     */
    private CustomFontUtil.Font customFont = CustomFontUtil.Font.LIGHT;

    public CusFontButton(Context context) {
        super(context);

        init();
    }

    public CusFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CusFontButton, 0, 0);
        // 7 is the fallback number passed to Font.get when the Font attribute is absent.
        customFont = CustomFontUtil.Font.get(a.getInt(R.styleable.CusFontButton_Font, 7));
        a.recycle();

        init();
    }

    public CusFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CusFontButton, 0, 0);
        customFont = CustomFontUtil.Font.get(a.getInt(R.styleable.CusFontButton_Font, 7));
        a.recycle();

        init();
    }

    private void init() {
        setTypeface(CustomFontUtil.getTypeface(getContext(), customFont));
    }

    /**
     * Applies the new typeface at once, so it also works after the view is on screen.
     */
    public void setCustomFont(CustomFontUtil.Font customFont) {
        this.customFont = customFont;
        init();
    }
}
