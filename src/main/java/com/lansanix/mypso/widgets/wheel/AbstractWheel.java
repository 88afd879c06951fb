package com.lansanix.mypso.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lansanix.mypso.widgets.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Wheel of the adapter's items along one axis with the current item in the middle. Dragging or
 * flinging moves the items; the current item changes as soon as another item is nearer the middle,
 * and the wheel settles with the current item centred. A tap reports the tapped item. Subclasses
 * give the axis: positions, velocity, and the measuring and placing of the item views.
 */
public abstract class AbstractWheel extends ViewGroup {

    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter viewAdapter;

    /**
     * -1 while there is no current item: before the first setCurrentItem after an adapter is set.
     */
    private int currentItem = -1;

    /**
     * Distance in px the items are moved from the position that centres the current item,
     * towards the end of the axis when positive. Kept within half an item.
     */
    private int scrollingOffset;

    /**
     * The item views attached now, by index; indexes outside the adapter's range hold empty items.
     */
    protected final SparseArray<View> itemViews = new SparseArray<>();
    private final LinkedList<View> recycledItems = new LinkedList<>();
    private final LinkedList<View> recycledEmptyItems = new LinkedList<>();

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    private final Scroller scroller;
    private int lastScrollerPosition;
    private VelocityTracker velocityTracker;
    private float downPosition;
    private float lastPosition;
    private boolean isDragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Size of one item along the axis, in px; 0 before the items are measured.
     */
    protected abstract int getItemDimension();

    /**
     * Length of the wheel along the axis, padding left out.
     */
    protected abstract int getBaseDimension();

    /**
     * Position of the event along the axis, measured from where the padding ends.
     */
    protected abstract float getMotionEventPosition(MotionEvent event);

    protected abstract float getVelocity(VelocityTracker velocityTracker);

    /**
     * Shows the adapter's items. The wheel has no current item until setCurrentItem is called.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        scroller.forceFinished(true);
        scrollingOffset = 0;
        currentItem = -1;
        removeAllViews();
        itemViews.clear();
        recycledItems.clear();
        recycledEmptyItems.clear();
        requestLayout();
    }

    /**
     * Centres the item at once and reports the change to the changing listeners. An index outside
     * the adapter's items is ignored.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        scroller.forceFinished(true);
        scrollingOffset = 0;
        setCurrent(index);
        requestLayout();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private void setCurrent(int index) {
        if (index != currentItem) {
            int oldValue = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, oldValue, index);
            }
        }
    }

    /**
     * Distance in px from the wheel's middle to the middle of the item at index.
     */
    protected int getItemOffset(int index) {
        return (index - currentItem) * getItemDimension() + scrollingOffset;
    }

    /**
     * Attaches a view for every slot that can be seen, from the adapter or, outside its items, an
     * empty one; views of slots no longer seen go back to be reused.
     */
    protected void buildItems() {
        int itemSize = getItemDimension();
        int first = 0;
        int last = -1;
        if (viewAdapter != null && itemSize > 0) {
            int slots = getBaseDimension() / 2 / itemSize + 2;
            first = currentItem - slots;
            last = currentItem + slots;
        }
        for (int i = itemViews.size() - 1; i >= 0; i--) {
            int index = itemViews.keyAt(i);
            if (index < first || index > last) {
                View view = itemViews.valueAt(i);
                removeViewInLayout(view);
                (isValidItem(index) ? recycledItems : recycledEmptyItems).add(view);
                itemViews.removeAt(i);
            }
        }
        for (int index = first; index <= last; index++) {
            if (itemViews.get(index) == null) {
                View view = isValidItem(index)
                        ? viewAdapter.getItem(index, recycledItems.poll(), this)
                        : viewAdapter.getEmptyItem(recycledEmptyItems.poll(), this);
                addViewInLayout(view, -1, view.getLayoutParams() != null ? view.getLayoutParams() : generateDefaultLayoutParams(), true);
                itemViews.put(index, view);
            }
        }
    }

    /**
     * A view of the first item, measured by the subclass to learn the item size; it is kept for
     * reuse. Null without items.
     */
    protected View getSampleItem() {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return null;
        }
        View view = viewAdapter.getItem(0, recycledItems.poll(), this);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(generateDefaultLayoutParams());
        }
        recycledItems.add(view);
        return view;
    }

    private boolean isValidItem(int index) {
        return index >= 0 && index < viewAdapter.getItemsCount();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || currentItem < 0 || getItemDimension() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float position = getMotionEventPosition(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downPosition = position;
                lastPosition = position;
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && Math.abs(position - downPosition) > touchSlop) {
                    isDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (isDragging) {
                    int delta = Math.round(position - lastPosition);
                    lastPosition += delta;
                    doScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) getVelocity(velocityTracker);
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastScrollerPosition = 0;
                        scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        invalidate();
                    } else {
                        justify();
                    }
                } else {
                    // the item whose slot holds the tap
                    int index = currentItem + Math.round((position - getBaseDimension() / 2f - scrollingOffset) / getItemDimension());
                    if (isValidItem(index)) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                    }
                    justify();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                justify();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * Moves the items by delta px along the axis, making the item nearest the middle the current
     * one. The wheel stops at its first and last items.
     */
    private void doScroll(int delta) {
        int itemSize = getItemDimension();
        int count = viewAdapter.getItemsCount();
        int item = currentItem;
        scrollingOffset += delta;
        while (scrollingOffset > itemSize / 2 && item > 0) {
            item--;
            scrollingOffset -= itemSize;
        }
        while (scrollingOffset < -itemSize / 2 && item < count - 1) {
            item++;
            scrollingOffset += itemSize;
        }
        if ((item == 0 && scrollingOffset > 0) || (item == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        setCurrent(item);
        requestLayout();
    }

    /**
     * Moves the current item back to the middle.
     */
    private void justify() {
        if (scrollingOffset != 0) {
            lastScrollerPosition = 0;
            scroller.startScroll(0, 0, -scrollingOffset, 0, JUSTIFY_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int position = scroller.getCurrX();
            doScroll(position - lastScrollerPosition);
            lastScrollerPosition = position;
            if (scroller.isFinished()) {
                justify();
            } else {
                postInvalidate();
            }
        }
    }
}
