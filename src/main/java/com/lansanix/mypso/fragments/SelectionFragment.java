/*
 * Lets the user pick from a list shown in a SelectionControl and reports the result through a
 * handler. newInstance stores the SettingsType in the arguments; onCreateView reads it to set
 * titles and the custom action bar, and onActivityCreated starts a loader whose DataLoader fetches
 * the choices for that type. onLoadFinished marks the items matching the stored gender or tracked
 * symptoms and keeps them in currentSelection. Save then compares the control's selection with
 * currentSelection to also report the items the user deselected.
 */
package com.lansanix.mypso.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.widgets.SelectionControl;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;
import dk.alririo.platforms.bmp.providers.models.ItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A SelectionControl to choose from (radio buttons for one, check boxes for several), with Cancel
 * and Save in the action bar: the gender (one of Constants.MALE /
 * Constants.FEMALE), the tracked symptoms (from the catalog), or the tracked symptoms shown in the chart.
 * The current choices come preselected; Save hands the handler the selection and the preselected
 * items no longer selected.
 */
public class SelectionFragment extends AbstractFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<AbstractBmpModel>> {

    /**
     * Selects the data source and whether the control allows one choice or several; only GENDER is
     * single-choice.
     */
    public enum SettingsType {
        SYMPTOMS_CHART,
        GENDER,
        SYMPTOMS
    }

    public interface IActionBarClick {
        void onCancel();

        void onSave(List<AbstractBmpModel> selection, List<AbstractBmpModel> removedSelection);
    }

    private static final String SETTINGS_TYPE_KEY = "settings_type";

    private SettingsType settingsType;
    private IActionBarClick handler;
    private SelectionControl selectionControl;
    /**
     * The items preselected at load time; Save subtracts the final selection from it to find the
     * removals.
     */
    private final List<AbstractBmpModel> currentSelection = new ArrayList<>();

    /**
     * Kept in the argument bundle so the type is still there when the system recreates the
     * fragment.
     */
    public static SelectionFragment newInstance(SettingsType settingsType) {
        Bundle args = new Bundle();
        args.putSerializable(SETTINGS_TYPE_KEY, settingsType);
        SelectionFragment fragment = new SelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setActionBarClickHandler(IActionBarClick handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first because both the control title here and the action bar title in initActionBar
        // depend on it.
        settingsType = (SettingsType) getArguments().getSerializable(SETTINGS_TYPE_KEY);
        View v = inflater.inflate(R.layout.fragment_selection, container, false);
        selectionControl = (SelectionControl) v.findViewById(R.id.selectionControl);
        selectionControl.setTitle(getString(settingsType == SettingsType.GENDER
                ? R.string.settings_gender_table_section_header_select_gender : R.string.settings_symptoms_table_section_header_select_symptoms));
        selectionControl.showSubtitle(false);

        initActionBar();
        return v;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Shows only the custom view, hiding the default title and home options.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);

        ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(settingsType == SettingsType.GENDER
                ? R.string.setup_wizard_page_title_select_gender : R.string.setup_wizard_page_title_select_symptoms);
        TextView cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        cancelButton.setText(R.string.btn_title_cancel);
        cancelButton.setOnClickListener(this);
        TextView saveButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        saveButton.setText(R.string.btn_title_save);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments; the type is passed to the loader through its constructor
        // instead.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        // The left and right buttons are the action bar's Cancel and Save set up in initActionBar;
        // the handler must be set before either is tapped.
        switch (v.getId()) {
            case R.id.leftButton:
                handler.onCancel();
                break;
            case R.id.rightButton:
                List<AbstractBmpModel> selection = selectionControl.getSelectedValue();
                // With A and B preselected and B and C now selected, removeAll, which compares
                // with equals, leaves only A as removed.
                List<AbstractBmpModel> removedSelection = new ArrayList<>(currentSelection);
                removedSelection.removeAll(selection);
                handler.onSave(selection, removedSelection);
                break;
        }
    }

    @Override
    public Loader<ArrayList<AbstractBmpModel>> onCreateLoader(int id, Bundle args) {
        // The application context lets the loader outlive the activity across configuration
        // changes.
        return new DataLoader(getActivity().getApplicationContext(), settingsType);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AbstractBmpModel>> loader, ArrayList<AbstractBmpModel> data) {
        // Both stored values are read every time a load finishes, so a reload preselects from
        // current preferences.
        int gender = UserPreferences.getInstance().getGender(getActivity());
        ArrayList<Long> trackedSymptoms = UserPreferences.getInstance().getTrackedSymptoms(getActivity());
        currentSelection.clear();
        for (AbstractBmpModel model : data) {
            // Gender matches on server id; symptom types match when the server id is in the
            // tracked list. For SYMPTOMS_CHART the loader returns only tracked symptoms, so every
            // item comes preselected.
            if (settingsType == SettingsType.GENDER ? model.getServerId() == gender : trackedSymptoms.contains(model.getServerId())) {
                currentSelection.add(model);
            }
        }
        // The second argument allows several choices, true for both symptom types and false for
        // gender.
        selectionControl.setData(data, settingsType != SettingsType.GENDER);
        // Must follow setData, because the selection refers to items of the data just set.
        selectionControl.setSelectedValues(currentSelection);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AbstractBmpModel>> loader) {
    }

    /**
     * The choices for the type: male and female, every symptom of the catalog, or the tracked
     * symptoms.
     */
    private static final class DataLoader extends AbstractLoader<AbstractBmpModel> {

        private final SettingsType settingsType;

        private DataLoader(Context context, SettingsType settingsType) {
            super(context);
            this.settingsType = settingsType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ArrayList<AbstractBmpModel> loadInBackground() {
            switch (settingsType) {
                case GENDER:
                    // Gender choices are built in code rather than from the catalog; server ids
                    // are the same Constants values that UserPreferences stores.
                    ArrayList<AbstractBmpModel> genders = new ArrayList<>();
                    ItemModel male = new ItemModel();
                    male.setName(getContext().getString(R.string.btn_title_male));
                    male.setServerId(Constants.MALE);
                    genders.add(male);
                    ItemModel female = new ItemModel();
                    female.setName(getContext().getString(R.string.btn_title_female));
                    female.setServerId(Constants.FEMALE);
                    genders.add(female);
                    return genders;
                case SYMPTOMS:
                    return INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsGroup(getContext()), "sort_order", false,
                            SymptomTagsCursorFactory.FACTORY);
                // Reached by SYMPTOMS_CHART: the catalog tags for the tracked symptom ids.
                default:
                    return INCatalogManager.getTagsByServerId(getContext(), UserPreferences.getInstance().getTrackedSymptoms(getContext()),
                            SymptomTagsCursorFactory.FACTORY);
            }
        }
    }
}
