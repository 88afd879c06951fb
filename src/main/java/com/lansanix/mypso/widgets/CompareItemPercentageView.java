/*
 * A compare row that shows a whole-number value with a progress bar and a description, or a
 * separate no-data container when the value is not positive. The value and description come from
 * CompareItemView attributes or from setValue and setDescription. updateProgress switches between
 * the two containers.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansanix.mypso.R;

public class CompareItemPercentageView extends LinearLayout {

    private LayoutInflater inflater;
    private TextView textView1;
    private TextView textView2;
    private ProgressBar progressBar;
    private View withoutDataContainer;
    private View withDataContainer;
    private float value;
    private String text2;

    public CompareItemPercentageView(Context context) {
        super(context);
        initConfig(context);
    }

    /**
     * Attribute index 1 is the value and index 0 the description. Both are read before initConfig,
     * so the inflated views show them right away.
     */
    public CompareItemPercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompareItemView, 0, 0);
        value = a.getFloat(1, 0);
        text2 = a.getString(0);
        a.recycle();

        initConfig(context);
    }

    public CompareItemPercentageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompareItemView, 0, 0);
        value = a.getFloat(1, 0);
        text2 = a.getString(0);
        a.recycle();
        initConfig(context);
    }

    private void initConfig(Context context) {
        this.setOrientation(VERTICAL);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compare_item_percentage_view, this, true);
        textView1 = (TextView) findViewById(android.R.id.text1);
        textView2 = (TextView) findViewById(android.R.id.text2);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        withoutDataContainer = findViewById(R.id.withoutDataContainer);
        withDataContainer = findViewById(R.id.withDataContainer);
        // Attribute text is set as plain text here, while setDescription parses its argument as
        // HTML.
        if (text2 != null) {
            textView2.setText(text2);
        }
        textView1.setText("" + (int) value);
        updateProgress(value);
    }

    public void setValue(float value) {
        this.value = value;
        updateProgress(value);
    }

    public void setDescription(String value) {
        this.text2 = value;
        if (textView2 != null) {
            textView2.setText(Html.fromHtml(value));
        }
    }


    /**
     * Only values above zero count as data, and the fraction is cut off: 42.9 shows 42 and sets
     * progress 42. Zero or a negative value hides the bar and shows the no-data container instead.
     */
    private void updateProgress(float value) {
        if (value > 0) {
            withDataContainer.setVisibility(VISIBLE);
            withoutDataContainer.setVisibility(GONE);
            textView1.setText("" + (int) value);
            progressBar.setProgress((int) value);
            // SRC_IN keeps the shape of the progress drawable but paints it opaque white.
            progressBar.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        } else {
            withDataContainer.setVisibility(GONE);
            withoutDataContainer.setVisibility(VISIBLE);
        }


    }
}
