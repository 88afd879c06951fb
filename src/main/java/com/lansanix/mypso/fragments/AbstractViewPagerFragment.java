/*
 * Base fragment for a full-screen pager. It inflates a layout holding a CustomViewPager, listens
 * for its swipes, and pops the back stack when the user swipes left out. It keeps its own
 * Controller registration from onActivityCreated to onDestroy. It also keeps a Handler used to
 * close the fragment after a short delay, and pending posts are dropped on pause. Subclasses
 * supply a DetailsPagerAdapter, whose pages are plain Views and whose data is cleared when the
 * view is destroyed.
 */
package com.lansanix.mypso.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.widgets.CustomViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("unused")
public abstract class AbstractViewPagerFragment extends AbstractFragment implements ActionTaker, CustomViewPager.OnSwipeListener {

    protected CustomViewPager pager;
    protected DetailsPagerAdapter pagerAdapter;
    protected Handler uiHandler;
    /**
     * Separate from the private field of the same name in AbstractFragment; it is set by casting
     * the host in onActivityCreated, which throws if the host is not a Controller.
     */
    protected Controller activityController;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_pager_fragment_layout, container, false);
        pager = (CustomViewPager) v.findViewById(R.id.viewPager);

        // Software layer only when Constants reports Honeycomb support without Jelly Bean support.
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityController = (Controller) getActivity();
        activityController.registerActionTaker(this);

        // An existing Handler is reused when onActivityCreated runs again before onDestroy.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activityController != null) {
            activityController.unregisterActionTaker(this);
            activityController = null;
        }
        uiHandler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Needs pager from onCreateView; the adapter's list is emptied and both references dropped
        // so the destroyed view hierarchy is not kept.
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
        if (uiHandler != null) {
            // Clearing every callback also cancels a closeFragment pop if the fragment pauses
            // within its 200 ms delay.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Uses uiHandler, so call only between onActivityCreated and onDestroy; otherwise the handler
     * is null.
     */
    protected void closeFragment() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStackImmediate();
            }
        }, 200);
    }

    @Override
    public void onSwipeLeftOut() {
        getFragmentManager().popBackStack();
    }

    public static class DetailsPagerAdapter extends PagerAdapter {

        protected ArrayList data;
        protected final LayoutInflater inflater;
        /**
         * Held weakly so the adapter does not keep the action taker alive; callers must handle
         * get() returning null.
         */
        protected final WeakReference<ActionTaker> actionTakerReference;

        public DetailsPagerAdapter(Context c, ActionTaker aTaker) {
            inflater = LayoutInflater.from(c);
            actionTakerReference = new WeakReference<ActionTaker>(aTaker);
        }

        /**
         * Copies the elements into the adapter's own list, so later changes to toSet are not seen;
         * a null toSet throws at addAll.
         */
        public void setData(ArrayList toSet) {
            if (data == null) {
                data = new ArrayList();
            }
            data.clear();
            data.addAll(toSet);
            notifyDataSetChanged();
        }

        /**
         * Returns null past the end or before any data is set; a negative position still throws
         * from get.
         */
        public Object getItemAtPosition(int position) {
            return data != null
                    && data.size() > position ? data.get(position) : null;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are matched by identity, so a subclass's instantiateItem must return the page
            // View itself.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base PagerAdapter version throws UnsupportedOperationException, so subclasses
            // must override this to create and add the page view.
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Empties the list without notifyDataSetChanged, so the pager sees the zero count only on
         * its next refresh.
         */
        public void clear() {
            if (data != null) {
                data.clear();
            }
        }
    }
}
