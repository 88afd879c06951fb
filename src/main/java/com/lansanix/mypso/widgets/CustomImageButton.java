/*
 * A vertical LinearLayout that inflates R.layout.custom_button to show an icon and a caption. The
 * text and icon come from attributes at construction and can be changed with setText and setIcon.
 * reset clears the icon and puts a placeholder caption. The height is always forced to 90% of the
 * width.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.R;

public class CustomImageButton extends LinearLayout{

    private TextView textView1;
    private String text;
    private ImageView imageView;
    private Drawable icon;
    private LayoutInflater inflater;

    public CustomImageButton(Context c) {
        super(c);
        initConfig(c);
    }

    public CustomImageButton(Context c, AttributeSet attrs) {
        super(c, attrs);

        final TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.CustomImageButton, 0, 0);
        // Attributes are read by their position in the CustomImageButton styleable: index 1 is the
        // caption and index 0 is the icon.
        text = typedArray.getString(1);
        icon = typedArray.getDrawable(0);
        typedArray.recycle();

        initConfig(c);
    }

    public CustomImageButton(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);

        final TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.CustomImageButton, 0, 0);
        text = typedArray.getString(1);
        icon = typedArray.getDrawable(0);
        typedArray.recycle();

        initConfig(c);
    }

    private void initConfig(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // Attaching to this layout (true) makes the inflated views children, so the findViewById
        // calls below can find them.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_button, this, true);

        textView1 = (TextView)findViewById(android.R.id.text1);
        imageView = (ImageView)findViewById(android.R.id.icon);
        // With the context-only constructor, text and icon are both null, so the caption and image
        // start empty.
        textView1.setText(text);
        imageView.setImageDrawable(icon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The height is always 90% of the width spec's size and the parent's height spec is
        // ignored; for example, a width of 400 px gives exactly 360 px of height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (parentWidth * 0.9), MeasureSpec.EXACTLY));
    }

    public void setText(String text) {
        this.text = text;
        textView1.setText(text);

    }

    public void setIcon(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * Resource id 0 clears the image. The caption changes, but the stored text field keeps its old
     * value.
     */
    public void reset() {
        imageView.setImageResource(0);
        textView1.setText("No trigger");

    }

}
