/*
 * Base fragment that reloads its loader with id 0 whenever the sync service reports a content
 * change, and that registers with the host activity as an action taker while attached. onAttach
 * registers the content observer, and also the fragment itself when the host implements
 * Controller. onDetach undoes both registrations in that order. Observer callbacks arrive on the
 * main thread and call refreshData, which subclasses may override. Helpers cover the support
 * action bar, showing a DialogFragment, and a single replaceable toast.
 */
package com.lansanix.mypso.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;

import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;

import java.util.ArrayList;

public abstract class AbstractFragment extends Fragment implements ActionTaker {

    /**
     * View id looked up in onViewCreated; a view in the subclass layout with this id gets the
     * default margin on its sides and double margin top and bottom.
     */
    protected static final int INTERNAL_EMPTY_LIST_ID = 0x00ff0001;
    /**
     * Default switch to allow us to use the Dialog Fragment Style when we want.
     */
    private boolean mIsLargeLayout = true;
    /**
     * Set in onAttach only when the host implements Controller and cleared in onDetach, so it is
     * null outside that window and for other hosts.
     */
    private Controller activityController;
    private Toast toast;
    /**
     * Created with a main-thread Handler, so onChange and the loader reload run on the main
     * thread whatever thread delivers the notification.
     */
    private final ContentObserver onDataSyncContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            refreshData();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getOnDataSyncContentObserver() != null) {
            // Passing true for notifyForDescendants means changes to any URI under
            // UPDATE_CONTENT_URI also trigger refreshData.
            activity.getContentResolver().registerContentObserver(NewSyncDatabaseService.UPDATE_CONTENT_URI, true, getOnDataSyncContentObserver());
        }
        if (activity instanceof Controller) {
            setActivityController((Controller) activity);
            getActivityController().registerActionTaker(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        int tablePadding = getResources().getDimensionPixelSize(R.dimen.default_double_margin);

        View internalEmptyList = view.findViewById(INTERNAL_EMPTY_LIST_ID);
        if (internalEmptyList != null) {
            internalEmptyList.setPadding(padding, tablePadding, padding, tablePadding);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any failure while unregistering is only printed, so the controller cleanup below still
        // runs.
        try {
            if (getOnDataSyncContentObserver() != null) {
                getActivity().getContentResolver().unregisterContentObserver(getOnDataSyncContentObserver());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getActivityController() != null) {
            getActivityController().unregisterActionTaker(this);
        }
        setActivityController(null);
    }

    /**
     * Throws ClassCastException if the host is not an ActionBarActivity.
     */
    protected ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Only the loader with id 0 is reloaded; if no such loader exists, for example before
     * initLoader, nothing happens.
     */
    protected void refreshData() {
        Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    /**
     * implementation from interface - do nothing by default
     */

    @Override
    public void performAction(int actionCode) {
    }

    /**
     * implementation from interface - do nothing by default
     */

    @Override
    public void performAction(int actionCode, Bundle data) {
    }

    /**
     * implementation from interface - do nothing by default
     */

    @Override
    public void performAction(int actionCode, ArrayList<?> data) {
    }

    /**
     * implementation from interface - do nothing by default
     */

    @Override
    public void performAction(int actionCode, Parcelable data) {
    }

    public ContentObserver getOnDataSyncContentObserver() {
        return onDataSyncContentObserver;
    }

    public Controller getActivityController() {
        return activityController;
    }

    public void setActivityController(Controller activityController) {
        this.activityController = activityController;
    }

    /**
     * Shows a dialog either as a dialog or fullscreen, depending on the layout switch
     */
    public void showDialog(DialogFragment dialogFrag) {
        FragmentManager fm = getFragmentManager();
        // mIsLargeLayout starts true and nothing here changes it, so the dialog branch is taken;
        // the else branch adds the fragment over android.R.id.content on the back stack so Back
        // removes it.
        if (mIsLargeLayout) {
            // Large layout: show the fragment as a dialog
            dialogFrag.show(fm, "dialog");
        } else {
            FragmentTransaction trans = fm.beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Otherwise show the fragment fullscreen
            trans.add(android.R.id.content, dialogFrag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    protected void showToast(Context ctx, int stringResInt) {
        // Cancelling the previous toast keeps rapid calls from queueing messages; only the newest
        // one is shown.
        if (toast != null) {
            toast.cancel();
        }
        // ctx builds the toast, but the text comes from getString on this fragment, which needs
        // the fragment to be attached.
        toast = Toast.makeText(ctx, getString(stringResInt), Toast.LENGTH_SHORT);
        toast.show();
    }

}
