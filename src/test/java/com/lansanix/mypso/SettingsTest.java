/*
 * Robolectric tests that drive the app's settings screens through AppDriver against a StubServer
 * started per test. A test calls startApp, then openMain, which sets main, and only then
 * openSettings, which clicks Main's left button and builds SettingsActivity from the intent that
 * click recorded. The helpers rows, openRow, rowValue and tapCheck poll with driver.runUntil for
 * up to TIMEOUT, because screens and adapters appear after looper work, not at once. The tests use
 * settings rows 0 (gender), 1 (tracked symptoms), 2 (goal reminder), 3 (treatment reminder) and 4
 * to 7 (information pages). Alarms and notifications are read back from Robolectric's shadows of
 * AlarmManager and NotificationManager.
 */
package com.lansanix.mypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.accesslayer.TagsAdapter;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.ReminderUtil;
import com.lansanix.mypso.widgets.GraphHideShowSeriesWidget;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;

import dk.alririo.platforms.bmp.models.ProductModel;
import dk.alririo.platforms.bmp.utils.UserGroupUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/**
 * Settings opened from the Me tab, as the app opens it: gender, tracked symptoms, reminders and
 * the information pages; reminders firing; a catalog element shown by FragmentViewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The longest, in milliseconds, any runUntil poll here waits before giving up.
     */
    private static final long TIMEOUT = 30000;
    /**
     * 7 × 86,400,000 = 604,800,000 ms: the repeat interval a weekly alarm must have, and the
     * furthest ahead its first trigger may lie.
     */
    private static final long WEEK = 7 * AlarmManager.INTERVAL_DAY;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StubServer server;
    /**
     * Set by openMain; openSettings and meTabSeries read it, so they need openMain called first.
     */
    private Activity main;

    @After
    public void stopServer() {
        // The FragmentViewer test never calls startApp, so server can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    /** A first start: the user made, the catalog synced, the terms accepted, the wizard done. */
    private void startApp() throws Exception {
        // The stub server is started before the first start, which the method's comment says syncs
        // the catalog.
        server = AppDriver.startServer();
        driver.firstStartTermsAccepted();
        UserPreferences.getInstance().startupWizardDone(app);
    }

    /** Main on its Me tab. */
    private void openMain() {
        main = driver.open(new Intent(app, MainActivity.class));
        driver.settle(2000);
    }

    /** Settings as the Me tab's action bar button opens them. */
    private Activity openSettings() {
        main.findViewById(R.id.leftButton).performClick();
        // Takes the intent the click recorded and checks it targets SettingsActivity; building the
        // activity from that same intent keeps whatever extras Main put on it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Returns only once the list has its adapter, so callers can read or click rows straight
        // away.
        rows(settings);
        return settings;
    }

    private ListView rows(Activity settings) {
        // Fails the test if, within TIMEOUT, the list is not there or still has no adapter.
        assertTrue(driver.runUntil(() -> settings.findViewById(android.R.id.list) != null
                && ((ListView) settings.findViewById(android.R.id.list)).getAdapter() != null, TIMEOUT));
        return (ListView) settings.findViewById(android.R.id.list);
    }

    private String rowValue(Activity settings, int row) {
        ListView list = rows(settings);
        // Asks the adapter for a fresh row view (convertView null) rather than a child of the
        // list, so rows scrolled off screen can be read too; label2 holds the row's value text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.label2)).getText().toString();
    }

    private void openRow(Activity settings, int row) {
        // Position and id are both the row index; the wait below ends when the list leaves the
        // screen, which is how the row's detail screen shows it has replaced it.
        rows(settings).performItemClick(null, row, row);
        driver.runUntil(() -> settings.findViewById(android.R.id.list) == null, TIMEOUT);
    }

    private void tapCheck(Activity settings, String name) {
        // Waits until a check with exactly this text is shown under selectionControl, then clicks
        // it.
        assertTrue(driver.runUntil(() -> find(settings.findViewById(R.id.selectionControl), name) != null, TIMEOUT));
        find(settings.findViewById(R.id.selectionControl), name).performClick();
    }

    private static View find(View v, String text) {
        // Returns the first CompoundButton whose text equals the given text exactly, or null when
        // none does.
        for (CompoundButton check : AppDriver.views(v, CompoundButton.class)) {
            if (check.getText().toString().equals(text)) {
                return check;
            }
        }
        return null;
    }

    private List<SymptomTagModel> symptoms() {
        // The symptom tags under the catalog's symptoms group, ordered by the sort_order column.
        return INCatalogManager.getChildrenTags(app, INCatalogManager.getSymptomsGroup(app), "sort_order", false,
                SymptomTagsCursorFactory.FACTORY);
    }

    private List<String> meTabSeries() {
        List<String> names = new ArrayList<>();
        // The Me tab graph's legend series, by name and in widget order; an empty list means it
        // shows no series.
        for (GraphLegendModel model : ((GraphHideShowSeriesWidget) main.findViewById(R.id.graphHideShowSeriesWidget)).getData()) {
            names.add(model.getName());
        }
        return names;
    }

    private String name(SymptomTagModel symptom) {
        // The name in the app's current language, the form the rows and the legend show.
        return symptom.getName(ApplicationController.getInstance().getLanguage());
    }

    @Test
    public void settingsShowTheirRowsAgainWhenRecreated() throws Exception {
        startApp();
        openMain();
        main.findViewById(R.id.leftButton).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        rows(settings.get());
        // After recreation, row 3 must again show its value, so the rows are rebuilt with their
        // data and not left empty.
        settings.recreate();
        assertEquals(app.getString(R.string.settings_summary_view_treatment_reminder_not_set), rowValue(settings.get(), 3));
    }

    @Test
    public void genderAndSymptomsChangedInSettingsAreSavedAndMeTabReloads() throws Exception {
        startApp();
        List<SymptomTagModel> symptoms = symptoms();
        SymptomTagModel first = symptoms.get(0), second = symptoms.get(1);
        // Only the first symptom is tracked, and this is saved before Main opens.
        UserPreferences.getInstance().setTrackedSymptoms(app, new ArrayList<>(Arrays.asList(first.getServerId())));
        openMain();
        // the Me tab shows symptoms once the user has tracked: a rating saved as tracking saves it,
        // the tracking screen having read the medication question before
        INCatalogManager.getAreYouTakingMedicationGroup(app);
        // A rating of 2 for the first symptom, saved as a tracking report under the user's group,
        // which is passed as both group ids.
        HashMap<SymptomTagModel, UserTrackingItemModel> rating = new HashMap<>();
        rating.put(first, new UserTrackingItemModel());
        rating.get(first).setRatingValue(2);
        long group = UserGroupUtils.getInstance().getUserGroupId(ApplicationController.getInstance().getUserModel(), app);
        new TagsAdapter(app).insertUpdateUserTrackSymptomsReport(rating, null, null, null, group, group,
                app.getResources().getInteger(R.integer.privateCatalogFeatureId));
        Activity settings = openSettings();

        openRow(settings, 0);
        // Female is saved as gender 2, the value the next assertion expects.
        tapCheck(settings, app.getString(R.string.btn_title_female));
        settings.findViewById(R.id.rightButton).performClick();
        assertEquals(2, UserPreferences.getInstance().getGender(app));
        assertEquals(app.getString(R.string.btn_title_female), rowValue(settings, 0));

        openRow(settings, 1);
        // The first symptom was tracked, so tapping it unchecks it; tapping the second checks it,
        // leaving only the second tracked.
        tapCheck(settings, first.getName());
        tapCheck(settings, second.getName());
        settings.findViewById(R.id.rightButton).performClick();
        assertEquals(Arrays.asList(second.getServerId()), UserPreferences.getInstance().getTrackedSymptoms(app));
        assertEquals(name(second), rowValue(settings, 1));

        // Done closes the settings, and Main hands their result to the Me tab
        settings.findViewById(R.id.rightButton).performClick();
        assertTrue(settings.isFinishing());
        // Main was opened before the rating was saved, so its Me tab has no series until it is
        // handed the settings' result.
        assertTrue(meTabSeries().isEmpty());
        // Hands the finished settings' result to Main as the system would deliver it.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertTrue(driver.runUntil(() -> meTabSeries().equals(Arrays.asList(name(second))), TIMEOUT));
    }

    @Test
    public void weeklyReminderSetsAlarmForNextWeekdayAndFiringPostsNotification() throws Exception {
        startApp();
        openMain();
        Activity settings = openSettings();
        long before = System.currentTimeMillis();

        // Row 2 is the goal reminder, read back below through GOAL_REMINDER_ID.
        openRow(settings, 2);
        settings.findViewById(R.id.reminderSwitch).performClick();
        ((TimePicker) settings.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) settings.findViewById(R.id.timePicker)).setMinute(45);
        ((Spinner) settings.findViewById(R.id.recurrence_spinner)).setSelection(4);
        // Only runs the looper for 500 ms so the spinner's selection listener fires; the condition
        // never holds.
        driver.runUntil(() -> false, 500);
        // Entry 4 of the recurrence spinner is "every Wednesday".
        assertEquals(app.getString(R.string.recurrence_every_wednesday), ((Spinner) settings.findViewById(R.id.recurrence_spinner)).getSelectedItem());
        // The left button saves the reminder, which schedules the alarm checked next.
        settings.findViewById(R.id.leftButton).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(WEEK, alarm.getIntervalMs());
        // The first trigger lies after the test began and no more than one week later.
        assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= before + WEEK);
        Date chosen = ReminderUtil.getReminder(app, ReminderUtil.GOAL_REMINDER_ID).getReminderDate();
        Calendar picked = Calendar.getInstance();
        picked.setTime(chosen);
        // 07:45 is 7 × 60 + 45 = 465 minutes after midnight in the device's default time zone.
        assertEquals(7 * 60 + 45, picked.get(Calendar.HOUR_OF_DAY) * 60 + picked.get(Calendar.MINUTE));
        // the app reckons in GMT: the alarm comes at the chosen time of day, on a Wednesday
        Calendar fire = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        fire.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.WEDNESDAY, fire.get(Calendar.DAY_OF_WEEK));
        // Millis / 60000 % 1440 is the minute of the day in GMT; for example, a time of 07:45 GMT
        // gives 465 for both the reminder and the alarm trigger.
        assertEquals(chosen.getTime() / 60000 % (24 * 60), alarm.getTriggerAtMs() / 60000 % (24 * 60));
        assertTrue(rowValue(settings, 2).startsWith(app.getString(R.string.recurrence_every_wednesday)));

        alarms.fireAlarm(alarm);
        // Gives the alarm's receiver 200 ms of looper time to post its notification.
        driver.runUntil(() -> false, 200);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.tracking_reminder_default_text), shadowOf(posted.get(0)).getContentText().toString());
        // Tapping the notification opens the app through SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dailyTreatmentReminderFiresItsTextAndDisablingItInSettingsCancelsIt() throws Exception {
        startApp();
        openMain();
        // set daily, as the setup wizard saves it
        Reminder daily = ReminderUtil.getReminder(app, ReminderUtil.TREATMENT_REMINDER_ID);
        daily.setRecurrence(Reminder.RECURRENCE_DAILY);
        daily.setEnabled(true);
        // Saving the enabled reminder schedules its alarm without going through settings.
        ReminderUtil.updateReminder(app, daily);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A daily reminder repeats every 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        driver.runUntil(() -> false, 200);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(app.getString(R.string.treatment_reminder_default_text), shadowOf(posted.get(0)).getContentText().toString());
        Activity settings = openSettings();

        openRow(settings, 3);
        // The settings read the reminder that was saved above, so the switch starts out on.
        assertTrue(((CompoundButton) settings.findViewById(R.id.reminderSwitch)).isChecked());
        settings.findViewById(R.id.reminderSwitch).performClick();
        settings.findViewById(R.id.leftButton).performClick();

        // Turning the switch off and saving cancels the alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.settings_summary_view_treatment_reminder_not_set), rowValue(settings, 3));
    }

    @Test
    public void informationRowsShowTheirRawPages() throws Exception {
        startApp();
        openMain();
        // The raw pages in the order of rows 4 to 7.
        int[] pages = {R.raw.invictuswhymypso, R.raw.invictuswhatdoesqualitycaredo, R.raw.invictuswhoarewe, R.raw.invictuslegalterms};
        for (int i = 0; i < pages.length; i++) {
            // A fresh settings screen each time, since the back press at the end of the loop
            // leaves the page.
            Activity settings = openSettings();
            openRow(settings, 4 + i);
            assertTrue(driver.runUntil(() -> settings.findViewById(R.id.web1) != null, TIMEOUT));
            // The web view must have been given the raw file's text exactly as its data.
            assertEquals(ApplicationController.getInstance().loadRawTextAsString(app, pages[i]),
                    shadowOf((WebView) settings.findViewById(R.id.web1)).getLastLoadDataWithBaseURL().data);
            settings.onBackPressed();
        }
    }

    @Test
    public void fragmentViewerShowsCatalogElementOfItsModelExtra() {
        // No startApp here: the viewer is given its model directly and needs no server.
        ProductModel element = new ProductModel();
        element.setName("Moisturiser");
        element.setDescription("Apply twice a day.");

        // The element reaches FragmentViewer as an extra under Controller.MODEL_KEY.
        Activity viewer = driver.open(new Intent(app, FragmentViewer.class).putExtra(Controller.MODEL_KEY, element));
        // Waits until the web view exists and has been given data, since it loads after the
        // activity opens.
        driver.runUntil(() -> viewer.findViewById(R.id.web1) != null
                && shadowOf((WebView) viewer.findViewById(R.id.web1)).getLastLoadDataWithBaseURL() != null, TIMEOUT);

        assertTrue(shadowOf((WebView) viewer.findViewById(R.id.web1)).getLastLoadDataWithBaseURL().data.contains("Apply twice a day."));
        // The action bar's title is the element's name.
        assertEquals("Moisturiser", ((ActionBarActivity) viewer).getSupportActionBar().getTitle());
    }
}
