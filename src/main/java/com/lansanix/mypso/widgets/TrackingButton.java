/*
 * Shows a round icon above a text label, in one of two looks. The XML constructors read the icon,
 * background colour and label from styled attributes, and the code constructor leaves them unset.
 * Each constructor then calls init, which inflates the child layout, fills it and applies the
 * no-tracking look. After that, setHasTracking swaps the icon tint and circle colour between the
 * two looks.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.R;

public class TrackingButton extends LinearLayout {
    private TextView labelView;
    private String label;
    private CircularImageView imageView;
    private Drawable icon;
    private int bgColor;

    /**
     * Built from code, label and icon stay null and bgColor stays 0, so the untracked circle uses
     * colour 0 until the views are set directly.
     */
    public TrackingButton(Context context) {
        super(context);
        init();
    }

    public TrackingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index: 0 is the icon, 1 the background colour (green when absent)
        // and 2 the label. The array is recycled before init, so every value is copied into a
        // field first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrackingButton, 0, 0);

        label = a.getString(2);
        icon = a.getDrawable(0);
        bgColor = a.getColor(1, getResources().getColor(R.color.green));
        a.recycle();
        init();
    }

    public TrackingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrackingButton, 0, 0);

        label = a.getString(2);
        icon = a.getDrawable(0);
        bgColor = a.getColor(1, getResources().getColor(R.color.green));
        a.recycle();
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        inflate(getContext(), R.layout.tracking_button_layout, this);

        // The inflated layout must hold a TextView with id text1 and a CircularImageView with id
        // icon, or these casts fail.
        labelView = (TextView) findViewById(android.R.id.text1);
        imageView = (CircularImageView) findViewById(android.R.id.icon);

        labelView.setText(label);
        imageView.setImageDrawable(icon);

        // Starts in the no-tracking look. setHasTracking tints the icon when it has a drawable.
        setHasTracking(false);
    }

    public void setLabel(String value) {
        label = value;
        if (labelView != null) {
            labelView.setText(label);
        }
    }

    /**
     * Sets the new drawable without tinting it, so setHasTracking must be called afterwards for
     * the tint to show.
     */
    public void setIcon(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * With true, the icon is tinted white40 on the no-data background; with false, it is tinted
     * white on bgColor. mutate gives this drawable its own state, so the tint does not spread to
     * other views drawing the same resource. SRC_IN keeps the icon's shape and replaces its
     * colours.
     */
    public void setHasTracking(boolean hasTracking) {
        Drawable drawable = imageView.getDrawable();
        if (hasTracking) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.white40), PorterDuff.Mode.SRC_IN);
            }
            imageView.setBgColor(getResources().getColor(R.color.bg_track_symptom_no_data));
        } else {
            if (drawable != null) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            }
            imageView.setBgColor(bgColor);
        }
    }
}
