/*
 * Base for dialog fragments that show a CustomViewPager inflated from a shared layout and fed by a
 * DetailsPagerAdapter stored in pagerAdapter. When the view is created, the fragment becomes the
 * pager's swipe listener. Once the activity exists, it registers with the host Controller and gets
 * a main-thread Handler for delayed work. Teardown follows lifecycle order: onPause drops pending
 * Handler messages, onDestroyView clears the adapter and detaches the pager, and onDestroy
 * unregisters from the controller and drops the Handler. A swipe that ends outside the view pops
 * the back stack.
 */
package com.lansanix.mypso.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.fragments.ActionTaker;
import com.lansanix.mypso.widgets.CustomViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("NullableProblems")
public abstract class AbstractViewPagerDialogFragment extends DialogFragment
        implements ActionTaker, CustomViewPager.OnSwipeListener {

    protected CustomViewPager pager;
    protected DetailsPagerAdapter pagerAdapter;
    protected Handler uiHandler;
    protected Controller activityController;

    /**
     * A simple {@link PagerAdapter} class to provide {@link android.view.View}s for a pager
     */
    public static class DetailsPagerAdapter extends PagerAdapter {

        protected final LayoutInflater inflater;
        protected ArrayList data;
        /**
         * Held weakly so the adapter does not keep its ActionTaker reachable on its own.
         */
        protected final WeakReference<ActionTaker> actionTakerReference;

        public DetailsPagerAdapter(Context c, ActionTaker aTaker) {
            super();
            inflater = LayoutInflater.from(c);
            actionTakerReference = new WeakReference<ActionTaker>(aTaker);
        }

        /**
         * public function to regenerate the list of items in this adapter
         */
        public void setData(ArrayList toSet) {
            // Copies the items into the adapter's own list, creating that list on first use, so
            // later changes to the caller's list do not reach the pager until setData is called
            // again.
            if (data == null) {
                data = new ArrayList();
            }
            data.clear();
            data.addAll(toSet);
            notifyDataSetChanged();
        }

        public Object getItemAtPosition(int position) {
            // Returns null before any data is set and for a position at or beyond the item count,
            // e.g. position 3 with three items.
            return data != null && data.size() > position ? data.get(position) : null;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own View, so instantiateItem must return the same view it
            // adds to the container; destroyItem relies on this when it casts the key to View.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Empties the list without calling notifyDataSetChanged.
         */
        public void clear() {
            if (data != null) {
                data.clear();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_pager_fragment_layout,
                container, false);

        pager = (CustomViewPager) v.findViewById(R.id.viewPager);

        // Software layer rendering applies only on API levels from Honeycomb up to, but not
        // including, Jelly Bean.
        if (!Constants.SUPPORTS_JELLYBEAN && Constants.SUPPORTS_HONEYCOMB) {
            pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager.setSwipeListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement Controller; otherwise this cast throws.
        activityController = (Controller) getActivity();
        activityController.registerActionTaker(this);

        // The Handler is created only once per fragment instance and survives view recreation
        // until onDestroy clears it.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityController.unregisterActionTaker(this);
        activityController = null;
        uiHandler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (pagerAdapter != null) {
            pagerAdapter.clear();
        }

        pagerAdapter = null;

        pager.setSwipeListener(null);
        pager = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        /** look for pending messages in the UI thread queue and cancel them **/
        if (uiHandler != null) {
            // A null token removes every pending callback, including a close posted by
            // closeFragment, so a close still waiting when the fragment pauses never runs.
            uiHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Implementation of common actions, if applicable
     */
    @Override
    public void performAction(int actionID) {

    }

    @Override
    public void performAction(int actionID, Parcelable parcelable) {

    }

    @Override
    public void performAction(int actionID, Bundle args) {

    }

    protected void closeFragment() {
        // Requires uiHandler, which exists only between onActivityCreated and onDestroy; the back
        // stack is popped synchronously about 200 ms after the call.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStackImmediate();
            }
        }, 200L);
    }
    /**
     * Called when a swipe to left is detected and it was completed outside the bounds of this view.
     *
     */
    @Override
    public void onSwipeLeftOut() {
        /** Close this fragment **/
        getFragmentManager().popBackStack();
    }
}
