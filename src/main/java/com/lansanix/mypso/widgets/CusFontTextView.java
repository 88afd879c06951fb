/*
 * The TextView counterpart of CusFontButton: the Font XML attribute or setCustomFont picks a
 * CustomFontUtil font, and that font's typeface is applied to the text.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.CustomFontUtil;

public class CusFontTextView extends TextView {

    /**
     * Used by the context-only constructor, which reads no attributes.
     */
    private CustomFontUtil.Font customFont = CustomFontUtil.Font.LIGHT;

    public CusFontTextView(Context context) {
        super(context);

        init();
    }

    public CusFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CusFontTextView, 0, 0);
        // 7 is the fallback number passed to Font.get when the Font attribute is absent.
        customFont = CustomFontUtil.Font.get(a.getInt(R.styleable.CusFontTextView_Font, 7));
        a.recycle();

        init();
    }

    public CusFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CusFontTextView, 0, 0);
        customFont = CustomFontUtil.Font.get(a.getInt(R.styleable.CusFontTextView_Font, 7));
        a.recycle();

        init();
    }

    /**
     * Goes through setCustomFont so that the stored font and the applied typeface always match.
     */
    private void init() {
        setCustomFont(customFont);
    }

    public void setCustomFont(CustomFontUtil.Font customFont) {
        this.customFont = customFont;
        setTypeface(CustomFontUtil.getTypeface(getContext(), customFont));
    }
}
