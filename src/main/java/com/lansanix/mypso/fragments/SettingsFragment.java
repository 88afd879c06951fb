/*
 * The settings screen: a ListView of eight rows, each a title with an optional current value. The
 * loader fetches the tracked symptoms and both reminders off the main thread; onLoadFinished
 * copies the reminders from it, builds the value strings and sets the adapter, so rows exist only
 * once loading is done. A tapped row looks up its operation by position and hands it to the
 * activity controller, and the two reminder rows also pass their loaded Reminder. The action bar's
 * left and right buttons send the go-to-main-screen and finish operations.
 */
package com.lansanix.mypso.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.adapters.ItemHolder;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.ReminderUtil;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.util.ArrayList;

/**
 * The settings list: gender, tracked symptoms, tracking and treatment reminders with their current
 * values, and the four information pages. A row sends its operation to the controller (the
 * reminders with the reminder to edit); Back and Done in the action bar close the settings.
 */
public class SettingsFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<SymptomTagModel>> {

    /**
     * Parallel to OPERATIONS and to the values array built in onLoadFinished: index i of each
     * belongs to row i, so all three must keep eight entries in the same order.
     */
    private static final int[] TITLES = {R.string.setup_wizard_page_title_select_gender, R.string.setup_wizard_page_title_select_symptoms,
            R.string.edit_reminder_tracking_header, R.string.edit_reminder_treatment_header, R.string.settings_view_why_quality_care,
            R.string.settings_view_what_does_quality_care_do, R.string.settings_view_who_are_we, R.string.settings_view_legal_terms};
    /**
     * Rows 2 and 3 use the literal operations 57 and 58, which onItemClick sends together with a
     * reminder.
     */
    private static final int[] OPERATIONS = {Controller.GO_TO_SELECT_GENDER, Controller.GO_TO_SELECT_SYMPTOMS, 57, 58, Controller.SHOW_WHY_MYPSO_QC,
            Controller.SHOW_WHAT_DOES_MYPSO_QC, Controller.SHOW_WHO_ARE_WE, Controller.SHOW_LEGAL_TERMS};

    private ListView listView;
    /**
     * Set in onLoadFinished before the adapter exists, so whenever a row can be tapped these
     * already hold the loaded reminders.
     */
    private Reminder trackingReminder;
    private Reminder treatmentReminder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is the ListView itself, and it is returned as the fragment's root
        // view.
        listView = (ListView) inflater.inflate(R.layout.fragment_settings, container, false);
        listView.setOnItemClickListener(this);

        initActionBar();
        return listView;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);

        ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(R.string.btn_title_settings);
        // The left button keeps the text from the layout; only its click is wired here.
        actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        TextView doneButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        doneButton.setText(R.string.btn_title_done);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.MY_SETTINGS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                // Left returns to the main screen while right finishes through the controller;
                // both go through the controller rather than the back stack.
                getActivityController().acceptOperation(Controller.GO_TO_MAIN_SCREEN);
                break;
            case R.id.rightButton:
                getActivityController().acceptOperation(Controller.FINISH);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switches on the operation, not the position, so moving a reminder row only needs the
        // arrays changed.
        switch (OPERATIONS[position]) {
            case 57:
                getActivityController().acceptOperation(57, trackingReminder);
                break;
            case 58:
                getActivityController().acceptOperation(58, treatmentReminder);
                break;
            default:
                getActivityController().acceptOperation(OPERATIONS[position]);
                break;
        }
    }

    @Override
    public Loader<ArrayList<SymptomTagModel>> onCreateLoader(int id, Bundle args) {
        return new DataLoader(getActivity().getApplicationContext());
    }

    /**
     * Builds the rows once the tracked symptoms and both reminders are loaded.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<SymptomTagModel>> loader, ArrayList<SymptomTagModel> symptoms) {
        // The reminders were stored by loadInBackground on the loader's thread; reading them here
        // passes them to the UI thread.
        trackingReminder = ((DataLoader) loader).trackingReminder;
        treatmentReminder = ((DataLoader) loader).treatmentReminder;
        // Symptom names are localized, so the app's language is read once and used for every
        // symptom.
        String locale = ApplicationController.getInstance().getLanguage();
        ArrayList<String> symptomNames = new ArrayList<>();
        for (SymptomTagModel symptom : symptoms) {
            symptomNames.add(symptom.getName(locale));
        }
        int gender = UserPreferences.getInstance().getGender(getActivity());
        // Gender shows female, male or the not-set text when the stored value is neither; symptoms
        // are joined like "Itch, Pain", or not-set when empty. The two reminders describe
        // themselves from their row titles, and the four information rows get empty values.
        final String[] values = {
                getString(gender == Constants.FEMALE ? R.string.btn_title_female : gender == Constants.MALE ? R.string.btn_title_male : R.string.settings_summary_view_treatment_reminder_not_set),
                symptomNames.isEmpty() ? getString(R.string.settings_summary_view_treatment_reminder_not_set) : TextUtils.join(", ", symptomNames),
                trackingReminder.getValuesString(getActivity(), TITLES[2]),
                treatmentReminder.getValuesString(getActivity(), TITLES[3]),
                "", "", "", ""};

        // The anonymous adapter overrides getView to fill both labels; the values passed to the
        // constructor only set the row count.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_row_layout, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // A new row gets a holder with both labels; a recycled row reuses the one in its
                // tag.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.settings_row_layout, parent, false);
                    ItemHolder holder = new ItemHolder();
                    holder.label1 = (TextView) row.findViewById(R.id.label1);
                    holder.label2 = (TextView) row.findViewById(R.id.label2);
                    row.setTag(holder);
                }
                ItemHolder holder = (ItemHolder) row.getTag();
                holder.label1.setText(TITLES[position]);
                holder.label2.setText(values[position]);
                // An empty value hides the second label, leaving the information rows with a title
                // alone.
                holder.label2.setVisibility(values[position].isEmpty() ? View.GONE : View.VISIBLE);
                return row;
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SymptomTagModel>> loader) {
    }

    /**
     * Loads the tracked symptoms and keeps both reminders (created when missing) for onLoadFinished.
     */
    private static final class DataLoader extends AbstractLoader<SymptomTagModel> {

        /**
         * Written on the loader thread and read in onLoadFinished on the main thread, so both are
         * volatile.
         */
        private volatile Reminder trackingReminder;
        private volatile Reminder treatmentReminder;

        private DataLoader(Context context) {
            super(context);
        }

        @Override
        @SuppressWarnings("unchecked")
        public ArrayList<SymptomTagModel> loadInBackground() {
            // Reminders are loaded before the symptoms, so both fields are set by the time the
            // result reaches onLoadFinished.
            trackingReminder = ReminderUtil.getReminder(getContext(), ReminderUtil.GOAL_REMINDER_ID);
            treatmentReminder = ReminderUtil.getReminder(getContext(), ReminderUtil.TREATMENT_REMINDER_ID);
            return INCatalogManager.getTagsByServerId(getContext(), UserPreferences.getInstance().getTrackedSymptoms(getContext()),
                    SymptomTagsCursorFactory.FACTORY);
        }
    }
}
