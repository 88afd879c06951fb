/*
 * Runs the settings area: a SettingsFragment list that opens sub-screens for gender, tracked
 * symptoms, two kinds of reminder and bundled web pages. The selection and reminder screens return
 * to a newly created list on save or cancel, and Controller.GO_BACK also reloads the list. Choices
 * are written to UserPreferences or through ReminderUtil inside the fragments' action bar
 * callbacks. Each opened screen and saved choice is pushed as an analytics event through GtmUtils.
 * Every exit path shown (back, Controller.GO_TO_MAIN_SCREEN, Controller.FINISH,
 * advanceToNextActivity) sets RESULT_OK, and MainActivity relays that result to its tabs.
 */
package com.lansanix.mypso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.lansanix.mypso.fragments.ReminderFragment;
import com.lansanix.mypso.fragments.SelectionFragment;
import com.lansanix.mypso.fragments.SettingsFragment;
import com.lansanix.mypso.fragments.WebViewFragment;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.ReminderUtil;

import dk.alririo.platforms.bmp.SherlockFragmentAbstractActivity;
import dk.alririo.platforms.bmp.models.ICatalogModel;
import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AbstractActivity {
    /**
     * Created in onCreate and cleared in onDestroy; loadMainSettingsList and every manager-based
     * switch need it set, so they must run between those two callbacks.
     */
    private SherlockFragmentAbstractActivity.CustomFragmentManager mFragmentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        mFragmentManager = new SherlockFragmentAbstractActivity.CustomFragmentManager(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The list is placed only after creation completes, once the main layout set in onCreate
        // exists.
        loadMainSettingsList();
    }

    @Override
    public void onBackPressed() {

        // Back never steps through sub-screens here; it closes the whole activity, and sub-screens
        // return to the list only through their own handlers or Controller.GO_BACK.
        finishActivity();
    }

    /**
     * Back, Controller.GO_TO_MAIN_SCREEN and Controller.FINISH all close with RESULT_OK, so
     * MainActivity always passes a result on to the tabs.
     */
    private void finishActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragmentManager = null;
    }

    @Override
    protected void advanceToNextActivity(int firstValue, int secondValue) {

        // no prospects of advancing to next Activity. Close this instead
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void acceptOperation(int operation) {
        switch (operation) {

            case Controller.GO_TO_MAIN_SCREEN:
                finishActivity();
                break;

            case Controller.GO_TO_SELECT_GENDER:
                final SelectionFragment selectionFragment = SelectionFragment.newInstance(SelectionFragment.SettingsType.GENDER);
                selectionFragment.setActionBarClickHandler(new SelectionFragment.IActionBarClick() {
                    @Override
                    public void onCancel() {
                        loadMainSettingsList();
                    }

                    @Override
                    public void onSave(List<AbstractBmpModel> selection, List<AbstractBmpModel> removedSelection) {
                        // An empty selection skips both the event and the preference write, yet
                        // the list is still reloaded below.
                        if(!selection.isEmpty()){
                            // Server id Constants.FEMALE is reported as female and any other id as
                            // male; only the first selected item is sent and stored.
                            GtmUtils.pushActionEvent(SettingsActivity.this, GtmUtils.EventCategory.GENDER_CHOSEN,
                                    (selection.get(0).getServerId() == Constants.FEMALE ? GtmUtils.EventAction.FEMALE : GtmUtils.EventAction.MALE), GtmUtils.EventLabel.SETTINGS, GtmUtils.ScreenName.MY_SETTINGS_GENDER);
                            UserPreferences.getInstance().setGender(SettingsActivity.this, (int) selection.get(0).getServerId());
                        }
                        loadMainSettingsList();
                    }
                });
                // The open-screen event is pushed before the switch, so it is recorded even if the
                // user cancels at once.
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_GENDER);
                mFragmentManager.switchToFragment(selectionFragment,null, true);
                break;

            case Controller.GO_TO_SELECT_SYMPTOMS:
                final SelectionFragment symptomsSelectionFragment = SelectionFragment.newInstance(SelectionFragment.SettingsType.SYMPTOMS);
                symptomsSelectionFragment.setActionBarClickHandler(new SelectionFragment.IActionBarClick() {
                    @Override
                    public void onCancel() {
                        loadMainSettingsList();
                    }

                    @Override
                    public void onSave(List<AbstractBmpModel> selection, List<AbstractBmpModel> removedSelection) {
                        // The list passed to setTrackedSymptoms is built only from the ids in
                        // selection, so saving with nothing selected stores an empty list.
                        List<Long> trackedSymptoms = UserPreferences.getInstance().getTrackedSymptoms(SettingsActivity.this);
                        ArrayList<Long> updateSymptoms = new ArrayList<Long>();
                        for (int i = 0, size = selection.size(); i < size; i++) {
                            AbstractBmpModel symptomsModel = selection.get(i);
                            updateSymptoms.add(symptomsModel.getServerId());
                            // One event per item: saving with three items selected and one removed
                            // pushes three SYMPTOM_CHOSEN events and one SYMPTOM_DECHOSEN event,
                            // each labelled with the symptom's name.
                            GtmUtils.pushActionEvent(SettingsActivity.this, GtmUtils.EventCategory.SYMPTOM_CHOSEN,
                                    symptomsModel.getName(), GtmUtils.EventLabel.SETTINGS, GtmUtils.ScreenName.MY_SETTINGS_SYMPTOMS);
                        }

                        for (int i = 0, size = removedSelection.size(); i < size; i++) {
                            AbstractBmpModel symptomsModel = removedSelection.get(i);
                            GtmUtils.pushActionEvent(SettingsActivity.this, GtmUtils.EventCategory.SYMPTOM_DECHOSEN,
                                    symptomsModel.getName(), GtmUtils.EventLabel.SETTINGS, GtmUtils.ScreenName.MY_SETTINGS_SYMPTOMS);
                        }
                        UserPreferences.getInstance().setTrackedSymptoms(SettingsActivity.this, updateSymptoms);

                        loadMainSettingsList();
                    }
                });
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_SYMPTOMS);
                mFragmentManager.switchToFragment(symptomsSelectionFragment,null, true);
                break;

            case Controller.FINISH:
                finishActivity();
                break;

            case Controller.SHOW_LEGAL_TERMS:
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_ABOUT_LEGAL_TERMS);
                // These four pages use the activity's own switchToFragment with the tag "webview"
                // and the flags true, false, unlike the manager calls elsewhere; each one shows a
                // bundled raw resource.
                switchToFragment(WebViewFragment.newInstance(R.raw.invictuslegalterms), "webview", true, false);
                break;

            case Controller.SHOW_WHO_ARE_WE:
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_ABOUT_WHO_ARE_WE);
                switchToFragment(WebViewFragment.newInstance(R.raw.invictuswhoarewe), "webview", true, false);
                break;

            case Controller.SHOW_WHAT_DOES_MYPSO_QC:
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_ABOUT_WHAT_DOES_MYPSO_QUALITYCARE_DO);
                switchToFragment(WebViewFragment.newInstance(R.raw.invictuswhatdoesqualitycaredo), "webview", true, false);
                break;

            case Controller.SHOW_WHY_MYPSO_QC:
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_ABOUT_WHY_MYPSO_QUALITYCARE);
                switchToFragment(WebViewFragment.newInstance(R.raw.invictuswhymypso), "webview", true, false);
                break;

            case Controller.GO_BACK:
            // Both reload a new list fragment rather than stepping back through earlier screens.
            case Controller.GO_TO_SETTINGS:
                loadMainSettingsList();
                break;

            default:
                super.acceptOperation(operation);
                break;
        }
    }

    private void loadMainSettingsList() {

        // A new SettingsFragment is instantiated on every call, so no state from the previous list
        // instance is carried over.
        mFragmentManager.switchToFragment(Fragment.instantiate(getBaseContext(), SettingsFragment.class.getName()),null, false);
    }

    @Override
    public void acceptOperation(int operation, Fragment fragmentReference) {

    }

    @Override
    public void acceptOperation(int operation, Parcelable data) {
        switch (operation) {

            case Controller.WEB_VIEW_PAGER:
                // data must be an ICatalogModel here; any other Parcelable fails the cast.
                mFragmentManager.switchToFragment(WebViewFragment.newInstance((ICatalogModel) data),null, true);
                break;

            case 57:
                // data must be a Reminder. The two reminder cases differ only in the analytics
                // category, actions and screen name; both save through ReminderUtil.updateReminder
                // and then return to the list.
                final ReminderFragment reminderFragment = new ReminderFragment();
                reminderFragment.setReminder((Reminder)data);
                reminderFragment.setActionBarClickHandler(new ReminderFragment.IActionBarClick() {
                    @Override
                    public void onSave(Reminder reminder) {
                        // The enable or disable action is taken from the edited reminder's flag,
                        // and it is pushed before the reminder is saved.
                        GtmUtils.pushActionEvent(SettingsActivity.this, GtmUtils.EventCategory.TRACKING_SCHEDULE,
                                (reminder.isEnabled() ? GtmUtils.EventAction.TRACKING_ENABLE : GtmUtils.EventAction.TRACKING_DISABLE), GtmUtils.EventLabel.SETTINGS, GtmUtils.ScreenName.MY_SETTINGS_TRACKING_SCHEDULE);
                        ReminderUtil.updateReminder(SettingsActivity.this,reminder);
                        loadMainSettingsList();
                    }
                    @Override
                    public void onCancel() {
                        loadMainSettingsList();
                    }
                });
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_TRACKING_SCHEDULE);
                // Unlike the selection screens, the reminder screens are switched in with false.
                mFragmentManager.switchToFragment(reminderFragment,null, false);
                break;

            case 58:
                final ReminderFragment reminderTreatmentFragment = new ReminderFragment();
                reminderTreatmentFragment.setReminder((Reminder)data);
                reminderTreatmentFragment.setActionBarClickHandler(new ReminderFragment.IActionBarClick() {
                    @Override
                    public void onSave(Reminder reminder) {
                        GtmUtils.pushActionEvent(SettingsActivity.this, GtmUtils.EventCategory.TREATMENT_REMINDER,
                                (reminder.isEnabled() ? GtmUtils.EventAction.REMINDER_ENABLE : GtmUtils.EventAction.REMINDER_DISABLE),
                                GtmUtils.EventLabel.SETTINGS, GtmUtils.ScreenName.MY_SETTINGS_TREATMENT_REMINDER);
                        ReminderUtil.updateReminder(SettingsActivity.this,reminder);
                        loadMainSettingsList();
                    }
                    @Override
                    public void onCancel() {
                        loadMainSettingsList();
                    }
                });
                GtmUtils.pushOpenScreenEvent(this ,GtmUtils.ScreenName.MY_SETTINGS_TREATMENT_REMINDER);
                mFragmentManager.switchToFragment(reminderTreatmentFragment,null, false);
                break;

            default:
                super.acceptOperation(operation, data);
                break;
        }

    }
}
