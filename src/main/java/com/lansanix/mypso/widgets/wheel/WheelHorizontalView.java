/*
 * Horizontal axis for AbstractWheel. onMeasure measures the adapter's first item to fix itemWidth
 * and itemHeight, and getItemDimension hands that width to the base class. onLayout asks
 * buildItems for the views of the visible slots, then places each one at the middle plus its item
 * offset. Positions and velocities are taken along x, counted from the left padding.
 */
package com.lansanix.mypso.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Wheel whose items stand in a row, each as wide as the first item measures; the wheel is as high
 * as that item unless its height is given.
 */
public class WheelHorizontalView extends AbstractWheel {
    private int itemWidth;
    private int itemHeight;

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getItemDimension() {
        return itemWidth;
    }

    @Override
    protected int getBaseDimension() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected float getMotionEventPosition(MotionEvent event) {
        return event.getX() - getPaddingLeft();
    }

    @Override
    protected float getVelocity(VelocityTracker velocityTracker) {
        return velocityTracker.getXVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View sample = getSampleItem();
        if (sample != null) {
            int padding = getPaddingTop() + getPaddingBottom();
            sample.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), sample.getLayoutParams().width),
                    getChildMeasureSpec(heightMeasureSpec, padding, sample.getLayoutParams().height));
            itemWidth = sample.getMeasuredWidth();
            itemHeight = sample.getMeasuredHeight();
        } else {
            // With no adapter or no items, the item size is 0, so buildItems attaches nothing and
            // touches are ignored.
            itemWidth = 0;
            itemHeight = 0;
        }
        // The width takes what the parent offers; the height is the item height plus vertical
        // padding, unless the spec fixes or caps it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Must run first so that itemViews holds exactly the slots placed below.
        buildItems();
        int middle = getPaddingLeft() + getBaseDimension() / 2;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.valueAt(i);
            // For example, with inner width 300, itemWidth 100, the next item and scrollingOffset
            // -20: middle 150, offset 80, left 180, so the item spans 180 to 280.
            int left = middle + getItemOffset(itemViews.keyAt(i)) - itemWidth / 2;
            // Every slot is forced to the sample's width and the inner height, so all items are
            // the same size.
            view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(left, getPaddingTop(), left + itemWidth, getPaddingTop() + height);
        }
    }
}
