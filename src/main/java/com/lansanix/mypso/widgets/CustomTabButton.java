/*
 * A CompoundButton drawn entirely in onDraw: a rectangle, filled when checked and outlined when
 * not, with the caption centred inside it. init uses the Font attribute to pick one of eight font
 * files from assets. onDraw copies the view's typeface onto its own Paint on every draw.
 * setButtonColor recolours the rectangle and asks for a redraw.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.lansanix.mypso.R;

@SuppressWarnings("unused")
public class CustomTabButton extends CompoundButton {

    /**
     * The text paint; its size is copied from getTextSize once in init, so later text-size changes
     * do not reach it.
     */
    private Paint paint;
    /**
     * The rectangle paint, which stays white until setButtonColor is called.
     */
    private Paint bgPaint;
    private int buttonColor;
    /**
     * Starts at Light (7), and an XML attribute overrides it.
     */
    private int customFont = 7;

    /**
     * The numbers the Font attribute may take. Any value other than 0 to 6 reaches the default
     * branch and loads the same file as Light.
     */
    private static final int Bold = 0;
    private static final int BoldItalic = 1;
    private static final int DemiBold = 2;
    private static final int DemiBoldItalic = 3;
    private static final int Heavy = 4;
    private static final int HeavyItalic = 5;
    private static final int Italic = 6;
    private static final int Light = 7;

    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private Rect areaRect = new Rect();
    private RectF bounds = new RectF();

    public CustomTabButton(Context context) {
        super(context);

        init();
    }

    public CustomTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the CustomToggleButton styleable, not one named after this class.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToggleButton, 0, 0);
        customFont = a.getInt(R.styleable.CustomToggleButton_Font, 7);
        a.recycle();

        init();
    }

    public CustomTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToggleButton, 0, 0);
        customFont = a.getInt(R.styleable.CustomToggleButton_Font, 7);
        a.recycle();

        init();
    }

    private void init() {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(getTextSize());
        paint.setStyle(Paint.Style.FILL);

        bgPaint = new Paint();
        bgPaint.setStrokeWidth(1.5f);
        bgPaint.setColor(Color.WHITE);

        Typeface tf;
        // Each call creates a new Typeface from assets.
        switch (customFont) {
            case Bold: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-Bold.ttf");
                break;
            }
            case BoldItalic: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-BoldItalic.ttf");
                break;
            }
            case DemiBold: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-DemiBold.ttf");
                break;
            } case DemiBoldItalic: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-DemiBoldItalic.ttf");
                break;
            } case Heavy: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-Heavy.ttf");
                break;
            } case HeavyItalic: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-HeavyItalic.ttf");
                break;
            } case Italic: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-Italic.ttf");
                break;
            }
            default: {
                tf = Typeface.createFromAsset(getContext().getAssets(), "common/AcademySans-Light.ttf");
            }
        }
        setTypeface(tf);
    }

    /**
     * super.onDraw is not called, so this method replaces the CompoundButton's own drawing.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        final int w = getWidth();
        final int h = getHeight();
        String text = getText().toString();

        // Checked gives a filled rectangle with light grey text; unchecked gives only an outline
        // with white text.
        if(isChecked()) {
            bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.LTGRAY);
        }else{
            bgPaint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
        }
        // Inset by 1 px so the 1.5 px stroke stays inside the view's edges.
        canvas.drawRect(1,1,w-1,h-1, bgPaint);

        areaRect.set(0, 0, w, h);
        bounds.set(areaRect);

        // right and bottom hold the text's width and height for a moment, then left and top are
        // shifted to centre it. For example, in a 200×50 view with text 80 wide and descent minus
        // ascent of 20, left becomes 60 and top becomes 15.
        bounds.right = paint.measureText(text, 0, text.length());
        bounds.bottom = paint.descent() - paint.ascent();

        bounds.left += (areaRect.width() - bounds.right) / 2.0f;
        bounds.top += (areaRect.height() - bounds.bottom) / 2.0f;
        paint.setTypeface(getTypeface());
        // Ascent is negative, so subtracting it moves from the top of the text box down to the
        // baseline: with top 15 and ascent -16, the baseline is at 31.
        canvas.drawText(text, bounds.left, bounds.top - paint.ascent(), paint);
    }

    /**
     * Replaces the default white; the value is also kept in buttonColor.
     */
    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
        bgPaint.setColor(this.buttonColor);
        invalidate();
    }
}
