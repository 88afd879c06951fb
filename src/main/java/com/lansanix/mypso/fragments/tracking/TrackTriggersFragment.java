package com.lansanix.mypso.fragments.tracking;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.factory.UserTrackingItemsCursorFactory;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.TrackTriggersChangeModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.SelectionListView;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment which displays the triggers
 */
public class TrackTriggersFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<ArrayList<TriggerTagTopTagModel>>,
        View.OnClickListener {

    /**
     * The Done button
     */
    private TextView doneButton;

    /**
     * The Cancel button
     */
    private TextView cancelButton;

    /**
     * Shows the trigger tags. Its selection decides which triggers are added or deleted on Done.
     */
    private SelectionListView selectionListView;

    /**
     * Contains the list of all selected triggers(tracked before)
     */
    private Map<TriggerTagTopTagModel, UserTrackingItemModel> trackedTriggers;

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           the LayoutInflater that should be used to inflate any views in the fragment.
     * @param container          the Container that will hold the fragment's UI.
     * @param savedInstanceState a bundle that contains the state of the Fragment, if that state was previously saved..
     * @return a View containing the fragment's UI, or null if no UI component has been created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_triggers, container, false);

        selectionListView = (SelectionListView) v.findViewById(R.id.gridView);
        selectionListView.setImageProvider(new SelectionListView.ImageProvider() {
            @Override
            public int getDrawable(Object item) {
                // Items are the TriggerTagTopTagModel objects passed to setData, so this cast
                // holds.
                TriggerTagTopTagModel triggerTagModel = (TriggerTagTopTagModel) item;
                return triggerTagModel.getIconDrawable();
            }
        });

        initActionBar();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_TRIGGERS_1_START);
    }

    /**
     * Init action bar
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);
        ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title))
                .setText(R.string.track_triggers_view_navigation_bar_title);
        cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        if("IT".equals("BE")) {
            cancelButton.setText(R.string.btn_title_cancel);
        }
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        doneButton.setText(getString(R.string.btn_title_done));
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader keeps the tracked triggers with its list, and onLoadFinished takes both.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelButton = null;
        doneButton = null;
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id     the id of the loader
     * @param bundle null if no arguments were supplied when the loader was initialised, otherwise the arguments supplied.
     * @return Return a new Loader instance that will be started.
     */
    @Override
    public Loader<ArrayList<TriggerTagTopTagModel>> onCreateLoader(int id, Bundle bundle) {
        return new DataLoader(getActivity().getApplicationContext());
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader   the loader that has finished.
     * @param models the data generated by the loader.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<TriggerTagTopTagModel>> loader, ArrayList<TriggerTagTopTagModel> models) {
        // The loader keeps the map it built with its list, so a new fragment instance gets it too.
        trackedTriggers = ((DataLoader) loader).loadedTrackedTriggers;
        selectionListView.setData(models, 3);
        // trackedTriggers is taken from the loader that delivered this list, so it is non-null
        // here. Its keys become the preselected items.
        selectionListView.setSelection(trackedTriggers.keySet());
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader the loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<TriggerTagTopTagModel>> loader) {

    }

    @Override
    public void performAction(int action, ArrayList<?> models) {

    }

    /**
     * Validate the wizard data before close them
     */
    private void saveWizardValues() {
        List<TriggerTagTopTagModel> selectedTriggers = selectionListView.getSelection();
        // An empty selection is rejected with a toast and nothing is sent.
        if (selectedTriggers.isEmpty()) {
            showToast(getActivity(), R.string.track_triggers_view_alert_view_message_validation_no_triggers_selected);
        } else {
            HashMap<TriggerTagTopTagModel, UserTrackingItemModel> addedTriggers = new HashMap<TriggerTagTopTagModel, UserTrackingItemModel>();
            ArrayList<UserTrackingItemModel> deletedTriggers = new ArrayList<UserTrackingItemModel>();

            // One GMT timestamp names every new tracking item created by this save.
            String time = DateUtils.getDateString(DateUtils.getGMTCalendar().getTime());
            Map<TriggerTagTopTagModel, UserTrackingItemModel> remainingTriggers =
                    new LinkedHashMap<TriggerTagTopTagModel, UserTrackingItemModel>(trackedTriggers);
            for (TriggerTagTopTagModel triggerTagModel : selectedTriggers) {
                // This lookup relies on the selected objects matching the loader's map keys under
                // equals and hashCode.
                UserTrackingItemModel userTrackingItemModel = trackedTriggers.get(triggerTagModel);
                if (triggerTagModel != null) {
                    GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED,
                            GtmUtils.EventAction.TRIGGER_TRACKING, triggerTagModel.getName(), GtmUtils.ScreenName.TRACK_TRIGGERS_1_START);
                }
                if (userTrackingItemModel == null) {
                    userTrackingItemModel = new UserTrackingItemModel();
                    userTrackingItemModel.setName("Data / user tracking " + time);
                    addedTriggers.put(triggerTagModel, userTrackingItemModel);
                } else {
                    // Removing kept triggers leaves in remainingTriggers only the ones the user
                    // deselected. Example: tracked {A, B} and selected {B, C} give added {C} and
                    // deleted {A}.
                    remainingTriggers.remove(triggerTagModel);
                }
            }
            // Only the copy is changed, so trackedTriggers still holds the originally tracked
            // set after a save.
            deletedTriggers.addAll(remainingTriggers.values());
            GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED,
                    GtmUtils.EventAction.TRIGGERS, GtmUtils.ScreenName.TRACK_TRIGGERS_1_START);

            // Operation SAVE_TRIGGERS_TRACKING carries the new items and the deselected items together.
            getActivityController().acceptOperation(Controller.SAVE_TRIGGERS_TRACKING,
                    new TrackTriggersChangeModel(addedTriggers, deletedTriggers));
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton: /** user clicked the Cancel btn */
                getActivityController().acceptOperation(Controller.FINISH);
                break;
            case R.id.rightButton: /** user clicked the Done btn */
                saveWizardValues();
                break;
        }
    }

    /**
     * Inner class which loads the data for triggers
     */
    private static final class DataLoader extends AbstractLoader<TriggerTagTopTagModel> {


        /**
         * Instance of {@link java.util.Calendar} used to compute the date range of the query
         */
        private final Calendar calendar = DateUtils.getGMTCalendar();

        /**
         * The tracked triggers built by the last load, kept with the loader's list
         */
        private volatile Map<TriggerTagTopTagModel, UserTrackingItemModel> loadedTrackedTriggers;

        /**
         * Constructor
         * @param context the context
         */
        private DataLoader(Context context) {
            super(context);
        }

        /**
         * Loads the data from triggers
         * @return the list of {@link TriggerTagTopTagModel} objects
         */
        @Override
        public ArrayList<TriggerTagTopTagModel> loadInBackground() {
            // Children of the triggers group, ordered by sort_order. This list order is the
            // display order.
            ArrayList<TriggerTagTopTagModel> list = INCatalogManager.getChildrenTags(getContext(),
                    INCatalogManager.getTriggersGroup(getContext()), "sort_order", false,
                    TriggerTagsCursorFactory.FACTORY);

            // LinkedHashMap keeps the entries in the same order as the list.
            Map<TriggerTagTopTagModel, UserTrackingItemModel> userTrackingItemModelMap =
                    new LinkedHashMap<TriggerTagTopTagModel, UserTrackingItemModel>();

            // Same day bounds as in TrackPhotosLoader: the start comes from removeTime and the end
            // from setMidnightDate, on a GMT calendar created with the loader.
            DateUtils.removeTime(calendar);
            long startDate = calendar.getTimeInMillis();
            DateUtils.setMidnightDate(calendar);
            long endDate = calendar.getTimeInMillis();
            for (TriggerTagTopTagModel triggerTagModel : list) {
                ArrayList<UserTrackingItemModel> userTrackingItemModelList = INCatalogManager.getItemsFoTagBetweenDates(getContext(), triggerTagModel,
                        startDate, endDate, UserTrackingItemsCursorFactory.FACTORY);

                for (UserTrackingItemModel userTrackingItemModel : userTrackingItemModelList) {
                    // Only the first item of a trigger with a deleted flag of 0 is kept; the rest
                    // are ignored.
                    if (userTrackingItemModel.getIsDeleted() == 0){
                        userTrackingItemModelMap.put(triggerTagModel, userTrackingItemModel);
                        break;
                    }
                }
            }
            // Set before returning, so onLoadFinished can use it for preselection.
            loadedTrackedTriggers = userTrackingItemModelMap;
            return list;
        }
    }
}
