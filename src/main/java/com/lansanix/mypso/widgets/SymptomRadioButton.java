/*
 * Radio button restyled as a scale cell. The standard check indicator is replaced by an empty
 * StateListDrawable, and the text is centred and white on the symptom_scale_bg_selector
 * background. onDraw paints a bottom strip in the colour that setBgColor sets.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.Utils;

public class SymptomRadioButton extends RadioButton {

    /**
     * A new Paint's colour is black, so the strip draws black until setBgColor runs.
     */
    private Paint bgPaint;

    public SymptomRadioButton(Context context) {
        super(context);
        init();
    }

    public SymptomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SymptomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        bgPaint = new Paint();
        // The one-argument setTextSize takes scaled pixels.
        setTextSize(28f);
        setTextColor(getResources().getColor(R.color.white));
        setButtonDrawable(new StateListDrawable());
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.symptom_scale_bg_selector);
        // Bottom padding is 5 more than top, the same figure passed to pxFromDp for the strip
        // height in onDraw.
        setPadding(0, (int)Utils.pxFromDp(getContext(), 10), 0, (int)Utils.pxFromDp(getContext(), 15));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super.onDraw, so the strip lies over the background and text.
        canvas.drawRect(0, getHeight() - Utils.pxFromDp(getContext(), 5) , getWidth(), getHeight(), bgPaint);
    }

    public void setBgColor(int bgColor){
        bgPaint.setColor(bgColor);
        invalidate();
    }

}
