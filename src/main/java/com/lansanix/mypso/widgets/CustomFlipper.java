/*
 * An AdapterViewFlipper that takes every touch from its children. It changes the shown child on
 * horizontal swipes by comparing the x of the press with the x of the release.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterViewFlipper;

public class CustomFlipper extends AdapterViewFlipper {

    private float lastX;

    public CustomFlipper( Context cntx ) {
        super(cntx);
    }

    public CustomFlipper( Context cntx, AttributeSet attrs ) {
        super(cntx, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepts, so child views never receive touch events.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()){
            case MotionEvent.ACTION_DOWN:{
                lastX = touchevent.getX();
                // Returning true on the press keeps the rest of the gesture coming to this view.
                return true;
            }
            case MotionEvent.ACTION_UP:{
                float currentX = touchevent.getX();
                // Finger moved right: nothing happens on child 0, otherwise it advances. For
                // example, with child 2 shown, a press at 50 and a release at 200 calls showNext.
                if (lastX < currentX){
                    if(getDisplayedChild()==0){
                        return false;
                    }
                    showNext();
                }
                // Finger moved left: it goes back unless child 1 is the one shown.
                if(lastX > currentX){
                    if(getDisplayedChild()!=1){
                     showPrevious();
                     return true;
                    }
                    return false;
                }
                // Reached after a rightward swipe that advanced, or when the press and release
                // have the same x.
                return true;
            }
        }
        return false;
    }
}
