/*
 * Shows one numeric score as a rounded number with a coloured bar, or shows a no-data panel when
 * the score is -1 or lower. The score and description come from XML attributes or from setValue
 * and setDescription. initConfig inflates the layout, finds the child views and applies the
 * starting values. updateProgress picks which of the two containers is visible and takes the bar
 * colour from Constants.SYMPTOM_SCALE_COLORS.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;

public class CompareItemView extends LinearLayout {

    /**
     * A value of -1 or lower means no data; the context-only constructor leaves this at 0, which
     * counts as data and shows "0.0".
     */
    private float value;
    private View progressBar;
    private TextView textView1;
    private TextView textView2;
    private String text2;
    private View withDataContainer;
    private View withoutDataContainer;

    public CompareItemView(Context c) {
        super(c);

        initConfig(c);
    }

    public CompareItemView(Context c, AttributeSet attrs) {
        super(c, attrs);

        final TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.CompareItemView, 0, 0);
        // When the attribute is absent the default is -1, so the view starts in the no-data state.
        value = typedArray.getFloat(R.styleable.CompareItemView_common_value, -1);
        text2 = typedArray.getString(R.styleable.CompareItemView_common_description);
        typedArray.recycle();

        initConfig(c);
    }

    public CompareItemView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);

        final TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.CompareItemView, 0, 0);
        value = typedArray.getFloat(R.styleable.CompareItemView_common_value, -1);
        text2 = typedArray.getString(R.styleable.CompareItemView_common_description);
        typedArray.recycle();

        initConfig(c);
    }

    private void initConfig(Context c) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflation has to happen before the findViewById calls below, or every lookup returns
        // null.
        inflate(c, R.layout.compare_item_view, this);

        textView1 = (TextView) findViewById(android.R.id.text1);
        textView2 = (TextView) findViewById(android.R.id.text2);
        progressBar = findViewById(android.R.id.progress);
        withoutDataContainer = findViewById(R.id.withoutDataContainer);
        withDataContainer = findViewById(R.id.withDataContainer);

        if (text2 != null) {
            textView2.setText(text2);
        }
        // This whole-number text is replaced by updateProgress with a one-decimal value whenever
        // the value has data.
        textView1.setText((int) value + "");
        updateProgress(value);
    }

    public void setValue(float value) {
        this.value = value;
        updateProgress(value);
    }

    /**
     * This path renders the text as HTML, while the description from the XML attribute is set as
     * plain text.
     */
    public void setDescription(String text) {
        text2 = text;
        if (textView2 != null) {
            textView2.setText(Html.fromHtml(text));
        }
    }

    private void updateProgress(float value) {
        // Exactly -1 selects the no-data panel, while -0.5 counts as data.
        if (value > -1) {
            withDataContainer.setVisibility(View.VISIBLE);
            withoutDataContainer.setVisibility(View.GONE);
            // Rounds to one decimal: 3.46 gives round(34.6) = 35, then 35 / 10 gives "3.5"; a
            // value of 4 shows "4.0".
            textView1.setText((Math.round(value * 10) * 1.0 / 10) + "");
            // Floor and clamp to 0..4 give the colour index: 3.9 gives 3, 7.2 gives 4, and -0.5
            // gives floor -1 then 0. The colour array needs at least five entries.
            int symptomScale = Math.max(0, (int) Math.floor(value));
            if (symptomScale > 4) {
                symptomScale = 4;
            }
            progressBar.setBackgroundColor(getResources().getColor(Constants.SYMPTOM_SCALE_COLORS[symptomScale]));
        } else {
            withDataContainer.setVisibility(View.GONE);
            withoutDataContainer.setVisibility(View.VISIBLE);
        }
    }

}
