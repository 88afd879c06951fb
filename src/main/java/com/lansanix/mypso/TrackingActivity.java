/*
 * Hosts one tracking flow, either symptoms, triggers or photos, chosen by the launching Intent's
 * action and kept across recreation through the saved instance state. Fragments send their edits
 * as Controller operations, which are passed to dbWorkerThread for saving. When the worker reports
 * a synced tracking message, a sync is started. advanceToNextActivity sets the result to RESULT_OK
 * and shows TrackMoreFragment, from which the user can move to another tracking screen in the same
 * activity. Back and Controller.FINISH close the activity with RESULT_CANCELED.
 */
package com.lansanix.mypso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.lansanix.mypso.fragments.tracking.TrackMoreFragment;
import com.lansanix.mypso.fragments.tracking.TrackPhotosFragment;
import com.lansanix.mypso.fragments.tracking.TrackSymptomsFragment;
import com.lansanix.mypso.fragments.tracking.TrackTriggersFragment;
import com.lansanix.mypso.models.AdherenceTagModel;
import com.lansanix.mypso.models.PhotosMapParcelable;
import com.lansanix.mypso.models.TrackSymptomsChangeModel;
import com.lansanix.mypso.models.TrackTriggersChangeModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.threads.ApplicationWorkerThread;

public class TrackingActivity extends AbstractSyncActivity {
    /**
     * These values are the Intent actions that MainActivity sets, and onPostCreate switches on
     * them; any other action shows no fragment.
     */
    public static final String ACTION_TYPE_SYMPTOMS = "symptoms";
    public static final String ACTION_TYPE_TRIGGERS = "triggers";
    public static final String ACTION_TYPE_PHOTOS = "photos";

    private String actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (savedInstanceState != null) {
            // Restored state takes precedence over the Intent; a bundle without the key falls back
            // to symptoms.
            actionType = savedInstanceState.getString("ACTION_TYPE", ACTION_TYPE_SYMPTOMS);
        } else {
            if(getIntent().getAction() == null){
                // A fresh launch without an action fails at once, since onPostCreate would have
                // nothing to switch on.
                throw new RuntimeException("You must provide an actionType to this Intent");
            }else{
                actionType = getIntent().getAction();
            }

        }

        setContentView(R.layout.main_layout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        switch (actionType){
            case ACTION_TYPE_SYMPTOMS:
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackSymptomsFragment.class.getName()),"trackSymptoms", false, true);
                break;
            case ACTION_TYPE_TRIGGERS:
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackTriggersFragment.class.getName()),"trackTriggers", false, true);
                break;
            case ACTION_TYPE_PHOTOS:
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackPhotosFragment.class.getName()),"trackPhotos", false, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back on recreation.
        outState.putString("ACTION_TYPE", actionType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // Unlike SettingsActivity, this exit reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void processUntreatedMessage(Message message) {
        // The base class handles the message first; ApplicationWorkerThread.SYNCED_TRACKING_SYMPTOMS,
        // SYNCED_TRACKING_TRIGGERS and SYNCED_TRACKING_PHOTOS then start a sync.
        super.processUntreatedMessage(message);

        switch (message.what) {
            case ApplicationWorkerThread.SYNCED_TRACKING_SYMPTOMS:
                startSync();
                break;
            case ApplicationWorkerThread.SYNCED_TRACKING_TRIGGERS:
                startSync();
                break;
            case ApplicationWorkerThread.SYNCED_TRACKING_PHOTOS:
                startSync();
                break;
            default:
                break;
        }
    }

    @Override
    protected void advanceToNextActivity(int firstValue, int secondValue) {

        // Shows TrackMoreFragment inside this activity instead of starting another one, with
        // RESULT_OK set as the pending result.
        setResult(Activity.RESULT_OK);
        switchToFragment(Fragment.instantiate(getBaseContext(), TrackMoreFragment.class.getName()),"postTracking", false, true);

    }

    @Override
    public void acceptOperation(int operation) {

        switch (operation) {

            case Controller.FINISH:
                finishActivity();
                break;

            case Controller.GO_TO_TRACK_SYMPTOMS:
                // Lets TrackMoreFragment move to another tracking type without leaving the
                // activity.
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackSymptomsFragment.class.getName()),"trackSymptoms", false, true);
                break;

            case Controller.GO_TO_TRACK_TRIGGERS:
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackTriggersFragment.class.getName()),"trackTriggers", false, true);
                break;

            case Controller.GO_TO_TRACK_PHOTOS:
                switchToFragment(Fragment.instantiate(getBaseContext(), TrackPhotosFragment.class.getName()),"trackPhotos", false, true);
                break;


            default:
                super.acceptOperation(operation);
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, Parcelable data) {
        switch (operation) {

            case Controller.SAVE_TRIGGERS_TRACKING :
                // data must be a TrackTriggersChangeModel.
                dbWorkerThread.saveTriggersTracking((TrackTriggersChangeModel) data);
                break;

            case Controller.SAVE_PHOTOS_TRACKING:
                    dbWorkerThread.savePhotosTracking((PhotosMapParcelable)data);
            default:
                super.acceptOperation(operation, data);
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, Parcelable... model) {
        switch (operation) {

            case Controller.SAVE_SYMPTOMS_TRACKING :
                // model must hold at least four entries in this order: the symptom changes, a
                // tracking item, an adherence tag, then a second tracking item; fewer entries or
                // other types throw.
                dbWorkerThread.saveSymptomsTracking(((TrackSymptomsChangeModel)model[0]),
                        ((UserTrackingItemModel)model[1]),
                        ((AdherenceTagModel)model[2]),
                        ((UserTrackingItemModel)model[3]));
                break;

            default:
                super.acceptOperation(operation,model);
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, Fragment fragmentReference) {

    }
}
