/*
 * A chart tooltip: a vertical layout inflated from chart_tip_layout that shows a label, a score
 * with one decimal and a colour swatch, drawn over a translucent rectangle with a small pointer
 * below it. The label and score come from XML attributes or from setText1 and setValue.
 * updateValue maps the score onto the symptom colour scale. setLeftSide picks which bottom end the
 * pointer hangs from and takes effect on the next draw.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.Utils;

import java.util.Locale;

public class ChartTooltip extends LinearLayout {
    private View indicator;
    private Paint bgPaint;
    private TextView textView1;
    private TextView textView2;
    private float paddingCorner;
    private boolean leftSide;
    private Path path;
    private String text1;
    private double value;

    public ChartTooltip(Context context) {
        super(context);
        init();
    }

    /**
     * Attribute index 0 is read as the label and index 1 as the value; with no value given the
     * tooltip starts at 0.
     */
    public ChartTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartTooltip, 0, 0);
        text1 = a.getString(0);
        value = a.getFloat(1, 0);
        a.recycle();
        init();
    }

    public ChartTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        text1 = a.getString(0);
        value = a.getFloat(1, 0);
        a.recycle();
        init();
    }

    private void init() {
        path = new Path();
        this.setOrientation(VERTICAL);
        // A layout skips onDraw unless told otherwise; the box and pointer are drawn there.
        setWillNotDraw(false);
        paddingCorner = Utils.pxFromDp(getContext(), 10);
        // Inflation must come before the findViewById calls, and those views must exist before
        // updateValue runs, because it uses textView2 and indicator directly.
        inflate(getContext(), R.layout.chart_tip_layout, this);
        textView1 = (TextView) findViewById(android.R.id.text1);
        textView2 = (TextView) findViewById(android.R.id.text2);
        indicator = findViewById(R.id.indicator);
        textView1.setText(text1);
        updateValue(value);
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(getResources().getColor(R.color.app_black_transparent_color40));
    }

    public void setText1(String value) {
        this.text1 = value;
        if (textView1 != null) {
            textView1.setText(text1);
        }
    }

    /**
     * Setting text and background on the child views redraws them, so this method does not
     * invalidate the tooltip itself.
     */
    public void setValue(double value) {
        this.value = value;
        if (textView2 != null) {
            updateValue(value);
        }
    }

    /**
     * Exactly -1 is the no-data marker and shows NA in gray. Any other value is printed with one
     * decimal in US format, and its floor, clamped to 0..4, indexes SYMPTOM_SCALE_COLORS. So 3.7
     * uses colour 3, 5.2 uses colour 4 and -0.5 uses colour 0.
     */
    private void updateValue(double value) {
        if (value == -1) {
            textView2.setText("NA");
            indicator.setBackgroundColor(getResources().getColor(R.color.darkGray10));
        } else {
            textView2.setText(String.format(Locale.US, "%.1f", value));
            int val = (int) Math.floor(value);
            if (val > 4) {
                val = 4;
            }

            if (val < 0) {
                val = 0;
            }
            indicator.setBackgroundColor(getResources().getColor(Constants.SYMPTOM_SCALE_COLORS[val]));
        }
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The box leaves a paddingCorner margin on the left, right and bottom; the bottom strip is
        // where the pointer is drawn.
        canvas.drawRect(paddingCorner, 0, getWidth() - paddingCorner, getHeight() - paddingCorner, bgPaint);

        path.reset();
        // With leftSide set, the pointer hangs from the box's right end and reaches down to the
        // full view height; otherwise it hangs from the left end.
        if (leftSide) {
            path.moveTo(getWidth() - paddingCorner - paddingCorner, getHeight() - paddingCorner);
            path.lineTo(getWidth() - paddingCorner, getHeight() - paddingCorner);
            path.lineTo(getWidth() - paddingCorner, getHeight());
            path.lineTo(getWidth() - paddingCorner - paddingCorner, getHeight() - paddingCorner);
        } else {
            path.moveTo(paddingCorner - paddingCorner, getHeight() - paddingCorner);
            path.lineTo(paddingCorner, getHeight() - paddingCorner);
            path.lineTo(paddingCorner, getHeight());
            path.lineTo(paddingCorner + paddingCorner, getHeight() - paddingCorner);
        }

        path.close();
        canvas.drawPath(path, bgPaint);
    }
}
