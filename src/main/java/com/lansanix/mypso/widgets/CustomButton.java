/*
 * Compound view that inflates custom_button_layout into a vertical LinearLayout and fills its two
 * text views from the text1 and text2 attributes. The attribute constructors read the attributes
 * before init runs, so the texts are known when the views are filled. After construction, only the
 * second text can change, through setText2.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.R;

/**
 * Button of two stacked texts: a label (text1) over a value (text2).
 */
public class CustomButton extends LinearLayout {
    /**
     * Kept so that setText2 can reach the value view after init.
     */
    private TextView textView2;
    private String text1;
    private String text2;

    /**
     * Without attributes, text1 and text2 stay null, so both views start with no text.
     */
    public CustomButton(Context context) {
        super(context);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Styleable indexes: 0 is text1 and 1 is text2.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        text1 = a.getString(0);
        text2 = a.getString(1);
        a.recycle();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Attaches the layout to this view, so the findViewById calls must come after it.
        inflate(getContext(), R.layout.custom_button_layout, this);
        textView2 = (TextView) findViewById(android.R.id.text2);
        ((TextView) findViewById(android.R.id.text1)).setText(text1);
        textView2.setText(text2);
    }

    public void setText2(String value) {
        textView2.setText(value);
    }
}
