/*
 * Shows a translucent, blurred dialog with buttons to track symptoms, triggers or photos, or to
 * cancel, and marks each tracking button by whether that kind of tracking already exists for the
 * current day. Once the activity exists, a loader runs in the background. It works out a GMT day
 * range, asks the catalog manager about each kind of tracking, and writes three flags into this
 * fragment through its setters. onLoadFinished then copies those flags onto the buttons.
 * Navigation goes through the tab fragment's activity controller, so setFragment must be called
 * before clicks can lead anywhere.
 */
package com.lansanix.mypso.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.fragments.TabsFragment;
import com.lansanix.mypso.fragments.tracking.PrefWizBeforeTrackingFragment;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.utils.blur.SupportBlurDialogFragment;
import com.lansanix.mypso.widgets.TrackingButton;

import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class TrackingDialogFragment extends SupportBlurDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {
    private TrackingButton trackSymptomsButton;
    private TrackingButton trackTriggersButton;
    private TrackingButton trackPhotosButton;
    /**
     * Held weakly so this dialog does not keep the tab fragment alive. When setFragment was not
     * called or the tab fragment is gone, a tracking button only closes this dialog.
     */
    private WeakReference<TabsFragment> fragmentWeakReference;
    /**
     * These flags are written by DataLoader on its background thread and read in onLoadFinished.
     * They start false, so buttons show no tracking until a load completes.
     */
    private boolean hasTrackedSymptoms;
    private boolean hasTrackedTriggers;
    private boolean hasTrackedPhotos;

    public void setFragment(final TabsFragment trackFragment) {
        this.fragmentWeakReference = new WeakReference<>(trackFragment);
    }

    private TabsFragment getTabsFragment() {
        return fragmentWeakReference == null ? null : fragmentWeakReference.get();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no title and a translucent full-screen theme, the blurred activity behind stays
        // visible around the buttons.
        final int style = DialogFragment.STYLE_NO_TITLE;
        final int theme = android.R.style.Theme_Translucent;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain trackSymptoms, trackTriggers and addPhoto as TrackingButton
        // views, plus a cancelButton. Otherwise the casts or the listener setup fail here.
        View v = inflater.inflate(R.layout.fragment_tracking_dialog, container, false);
        trackSymptomsButton = (TrackingButton) v.findViewById(R.id.trackSymptoms);
        trackTriggersButton = (TrackingButton) v.findViewById(R.id.trackTriggers);
        trackPhotosButton = (TrackingButton) v.findViewById(R.id.addPhoto);
        v.findViewById(R.id.cancelButton).setOnClickListener(this);
        trackSymptomsButton.setOnClickListener(this);
        trackTriggersButton.setOnClickListener(this);
        trackPhotosButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader this fragment uses. The load has to start after the
        // activity exists, because onCreateLoader takes the application context from
        // getActivity().
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * These hooks configure the blurring base class: the action bar is left unblurred and no
     * dimming is added on top of the blur.
     */
    @Override
    protected boolean isActionBarBlurred() {
        return false;
    }

    @Override
    protected boolean isDimmingEnable() {
        return false;
    }

    @Override
    protected float getDownScaleFactor() {
        return 4.0f;
    }


    @Override
    protected int getBlurRadius() {
        return 12;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                dismiss();
                break;
            case R.id.addPhoto:
                // no gender chosen yet: ask for it before photo tracking
                if (UserPreferences.getInstance().getGender(getActivity()) == Constants.UNKNOWN) {
                    // Any fragment already shown under the CONFIRMATION tag is removed in the same
                    // transaction that shows the gender dialog, so two dialogs never share that
                    // tag.
                    final Fragment f = getFragmentManager().findFragmentByTag(BmpConstants.DialogType.CONFIRMATION.toString());
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    if (f != null) {
                        ft.remove(f);
                    }
                    final GenderDialogFragment dialog = new GenderDialogFragment();
                    dialog.setActionBarClickHandler(new GenderDialogFragment.IActionBarClick() {
                        @Override
                        public void onCancel(final DialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                        }

                        @Override
                        public void onSave(final DialogFragment dialogFragment, final AbstractBmpModel abstractBmpModel) {
                            // The chosen model's server id is stored as the gender, narrowed from
                            // long to int. Photo tracking then proceeds exactly as if a gender had
                            // already been set.
                            UserPreferences.getInstance().setGender(getActivity(), (int) abstractBmpModel.getServerId());
                            dialogFragment.dismiss();
                            startPhotoTracking();
                        }
                    });
                    dialog.show(ft, BmpConstants.DialogType.CONFIRMATION.toString());
                } else {
                    startPhotoTracking();
                }
                break;
            case R.id.trackSymptoms:
                final ArrayList<Long> trackedSymptoms = UserPreferences.getInstance().getTrackedSymptoms(getActivity());
                final TabsFragment tabsFragment = getTabsFragment();
                // Without a tab fragment there is no controller to navigate with, so the click
                // only closes this dialog.
                if (tabsFragment == null) {
                    dismiss();
                } else if (trackedSymptoms.isEmpty()) {
                    // When no tracked symptoms are saved, the preference wizard opens over this
                    // dialog, which stays open. Navigation to symptom tracking is skipped in this
                    // case.
                    tabsFragment.showDialog(new PrefWizBeforeTrackingFragment());
                } else {
                    dismiss();
                    tabsFragment.getActivityController().acceptOperation(Controller.GO_TO_TRACK_SYMPTOMS);
                }
                break;
            case R.id.trackTriggers:
                // The dialog is dismissed before the tab fragment is looked up, so it closes even
                // when no navigation can follow.
                dismiss();
                final TabsFragment triggersFragment = getTabsFragment();
                if (triggersFragment != null) {
                    triggersFragment.getActivityController().acceptOperation(Controller.GO_TO_TRACK_TRIGGERS);
                }
                break;
            default:
                break;
        }
    }

    /**
     * This method is shared by the direct photo path and by the gender dialog's save callback. In
     * both cases it closes this dialog and then asks for the photo tracking screen.
     */
    private void startPhotoTracking() {
        dismiss();
        final TabsFragment tabsFragment = getTabsFragment();
        if (tabsFragment != null) {
            tabsFragment.getActivityController().acceptOperation(Controller.GO_TO_TRACK_PHOTOS);
        }
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        // The loader receives the application context and holds this fragment only weakly, so a
        // running load does not keep the activity or the dialog alive.
        return new DataLoader(getActivity().getApplicationContext(), this);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        trackSymptomsButton.setHasTracking(hasTrackedSymptoms);
        trackTriggersButton.setHasTracking(hasTrackedTriggers);
        trackPhotosButton.setHasTracking(hasTrackedPhotos);
    }

    @Override
    public void onLoaderReset(final Loader loader) {

    }

    public void setHasTrackedSymptoms(final boolean hasTrackedSymptoms) {
        this.hasTrackedSymptoms = hasTrackedSymptoms;
    }

    public void setHasTrackedTriggers(final boolean hasTrackedTriggers) {
        this.hasTrackedTriggers = hasTrackedTriggers;
    }

    public void setHasTrackedPhotos(final boolean hasTrackedPhotos) {
        this.hasTrackedPhotos = hasTrackedPhotos;
    }

    public final static class DataLoader extends AbstractLoader<Object> {
        /**
         * One calendar is kept per loader and changed in place on every load, so each load
         * recomputes its range from the calendar's current state.
         */
        private final Calendar calendar = DateUtils.getGMTCalendar();
        private final WeakReference<TrackingDialogFragment> fragmentWeakReference;

        DataLoader(final Context c, final TrackingDialogFragment fragment) {
            super(c);
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList<Object> loadInBackground() {
            // Both calls change the same calendar, so startDate must be read between them. Reading
            // it after setMidnightDate would give the same value as endDate.
            DateUtils.removeTime(calendar);
            final long startDate = calendar.getTimeInMillis();
            DateUtils.setMidnightDate(calendar);
            final long endDate = calendar.getTimeInMillis();
            final TrackingDialogFragment fragment = fragmentWeakReference.get();
            // If the fragment was collected before the queries ran, they are skipped. No flags
            // change, and onLoadFinished is not called on a collected fragment.
            if (fragment == null) {
                return null;
            }
            // The three catalog queries share the one range, so all three flags describe the same
            // day. They run on the loader's background thread before onLoadFinished reads the
            // results on the main thread.
            fragment.setHasTrackedSymptoms(INCatalogManager.hasTrackedSymptoms(getContext(), startDate, endDate));
            fragment.setHasTrackedTriggers(INCatalogManager.hasTrackedTriggers(getContext(), startDate, endDate));
            fragment.setHasTrackedPhotos(INCatalogManager.hasTrackedPhotos(getContext(), startDate, endDate));
            return null;
        }
    }
}
