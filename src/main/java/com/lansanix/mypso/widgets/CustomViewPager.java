/*
 * A ViewPager that, on its first page, claims rightward horizontal drags and reports them to an
 * OnSwipeListener. Each event offered for interception goes through a GestureDetector, and this
 * class's onScroll makes the decision. When it reports true, the listener is called, the parent is
 * told not to intercept, and the pager takes the gesture. Otherwise ViewPager's normal
 * interception runs.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class CustomViewPager extends ViewPager implements GestureDetector.OnGestureListener {

    private final int MIN_SWIPE_DISTANCE = 50;
    private final int MIN_X_VELOCITY = 250;
    /**
     * Receives its callbacks from this same class, so onScroll below decides what the detector
     * reports.
     */
    private final GestureDetector detector;
    private OnSwipeListener swipeListener;


    public CustomViewPager(Context context) {
        super(context);

        detector = new GestureDetector( context, this);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        detector = new GestureDetector(context,this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        // The detector returns true here when onScroll returns true, because onDown, onSingleTapUp
        // and onFling all return false. setSwipeListener must be called before touches arrive,
        // since the listener is used without a null check. It may fire on several move events
        // during one drag.
        if(detector.onTouchEvent(ev)){
            swipeListener.onSwipeLeftOut();
            this.getParent().requestDisallowInterceptTouchEvent(true);
            result = true;
        } else {
            this.getParent().requestDisallowInterceptTouchEvent(false);
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        float xDifference = e1.getX() - e2.getX();
        float yDifference = e1.getY() - e2.getY();

        // All three must hold: first page, a horizontal distance larger than the vertical one, and
        // a finger moving right (x grows, so xDifference is negative). For example, a drag from
        // (100,200) to (180,210) gives xDifference -80 and yDifference -10, so it qualifies.
        if (getCurrentItem()== 0 && Math.abs(xDifference) > Math.abs(yDifference) && xDifference < 0) {

                final VelocityTracker velTracker = VelocityTracker.obtain();

                velTracker.addMovement(e1);
                velTracker.addMovement(e2);

                //in pixels/second
                velTracker.computeCurrentVelocity(1000);

                if (xDifference < 0 && Math.abs(xDifference) > MIN_SWIPE_DISTANCE && Math.abs(velTracker.getXVelocity()) > MIN_X_VELOCITY) {
                    velTracker.recycle();
                } else {
                    velTracker.recycle();
                }
                result = true;
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Called from onInterceptTouchEvent each time a rightward drag on the first page is detected.
     */
    public interface OnSwipeListener {
        void onSwipeLeftOut();
    }

    public void setSwipeListener( OnSwipeListener swipeListener ) {
        this.swipeListener = swipeListener;
    }
}
