/*
 * Base dialog fragment that registers itself as an ActionTaker with its host activity while
 * attached, provided that activity implements Controller, and unregisters on detach. The
 * controller can therefore route actions to it only during that window. Dialogs are shown without
 * a title. The four performAction overloads do nothing, so subclasses override only the ones they
 * handle.
 */
package com.lansanix.mypso.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.fragments.ActionTaker;

import java.util.ArrayList;

public class AbstractDialogFragment extends DialogFragment implements ActionTaker {

    private Controller activityController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that is not a Controller leaves the controller null, and
        // getActivityController() then returns null to subclasses.
        if (activity instanceof Controller) {
            setActivityController((Controller) activity);
            getActivityController().registerActionTaker(this);
        }

    }

    public Controller getActivityController() {
        return activityController;
    }

    public void setActivityController(Controller activityController) {
        this.activityController = activityController;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This guard matches the attach path: nothing was registered when the activity was not a
        // Controller.
        if (getActivityController() != null) {
            getActivityController().unregisterActionTaker(this);
        }

        setActivityController(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void performAction(int action) {
    }

    @Override
    public void performAction(int action, Bundle data) {

    }

    @Override
    public void performAction(int action, Parcelable data) {

    }

    @Override
    public void performAction(int action, ArrayList<?> data) {

    }
}
