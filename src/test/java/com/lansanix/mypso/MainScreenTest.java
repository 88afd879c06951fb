/*
 * Robolectric tests that drive MainActivity through a shared AppDriver, with a StubServer started
 * before each test and stopped after it. Each test begins from a first start with the terms
 * accepted, and tests that should land on the tabs first mark the setup wizard as done. Helpers
 * find wizard rows and reminder widgets inside the pager, find alarms by reminder id, and restart
 * Main to look for the rate dialog. Time is simulated by moving stored preference dates back.
 * Assertions check the saved preferences, reminder rows and alarms, the tab state, dialogs, toasts
 * and whether the activity is finishing.
 */
package com.lansanix.mypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lansanix.mypso.accesslayer.DbRemindersDataUtils;
import com.lansanix.mypso.dialogs.TrackingDialogFragment;
import com.lansanix.mypso.fragments.PreferenceWizardFragment;
import com.lansanix.mypso.fragments.TabsFragment;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.services.ReminderService;
import com.lansanix.mypso.utils.ReminderUtil;
import com.lansanix.mypso.widgets.ReminderWidget;
import com.lansanix.mypso.widgets.SelectionListView;

import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The main screen after the welcome: the setup wizard on the first start, then the tabs, the "+"
 * tab's tracking dialog, the rate dialog and back twice to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Milliseconds per day, 86,400,000; the 24L keeps the arithmetic in long, and days * DAY in
     * daysPass is long too, so 30 days (2,592,000,000) does not overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // a static that outlives a test in this JVM: the last back press
        ReflectionHelpers.setStaticField(MainActivity.class, "back_pressed", 0L);
        // The server is up before the driver puts the app into a first start with the terms
        // accepted, so every test begins from that state.
        server = AppDriver.startServer();
        driver.firstStartTermsAccepted();
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next test's startServer starts a fresh one.
        server.stop();
    }

    /** Main as the welcome screen opens it, settled. */
    private MainActivity openMain() {
        MainActivity main = (MainActivity) driver.open(new Intent(app, MainActivity.class));
        // settle also returns the intents started meanwhile; they are not needed here.
        driver.settle(500);
        return main;
    }

    private TabHost tabs(MainActivity main) {
        // Doubles as an assertion that the tabs, not the wizard, are showing; some tests call it
        // only for that check.
        assertTrue(main.getCurrentFragment() instanceof TabsFragment);
        return (TabHost) main.findViewById(android.R.id.tabhost);
    }

    /** Taps the wizard's row with that name, and returns its model. */
    private AbstractBmpModel tapRow(ViewPager pager, String name) {
        // Searches every SelectionListView in the pager, not only the current page, but only the
        // rows currently laid out as children. The match is exact on text1, and the click passes i
        // as both position and id.
        for (SelectionListView<?> list : AppDriver.views(pager, SelectionListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(name)) {
                    list.performItemClick(row, i, i);
                    return (AbstractBmpModel) list.getItem(i);
                }
            }
        }
        // Fails the test with the missing name rather than returning null.
        throw new AssertionError("no row " + name);
    }

    private ReminderWidget reminderWidget(ViewPager pager, int reminderId) {
        // Returns the first widget whose reminder has that id.
        for (ReminderWidget widget : AppDriver.views(pager, ReminderWidget.class)) {
            if (widget.getReminder().getReminderId() == reminderId) {
                return widget;
            }
        }
        throw new AssertionError("no reminder " + reminderId);
    }

    private ScheduledAlarm alarmOf(int reminderId) {
        // Checks every alarm in the shadow AlarmManager and reads the REMINDER_ID extra of the
        // intent saved in its PendingIntent; -1 is the default for alarms without that extra.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(ReminderService.REMINDER_ID, -1) == reminderId) {
                return alarm;
            }
        }
        // null when no alarm carries that id, which the not-now test asserts for the goal
        // reminder.
        return null;
    }

    @Test
    public void firstStartWizardSavesChoicesAndShowsTabs() {
        MainActivity main = openMain();
        assertTrue(main.getCurrentFragment() instanceof PreferenceWizardFragment);
        View actionBar = main.getSupportActionBar().getCustomView();
        // Before any choice is made, the left action bar button offers "not now".
        assertEquals(app.getString(R.string.btn_title_not_now), ((TextView) actionBar.findViewById(R.id.leftButton)).getText());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);

        main.findViewById(R.id.info_begin_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        tapRow(pager, app.getString(R.string.btn_title_female));
        pager.setCurrentItem(2);
        // The server ids are kept in tap order, because the saved list is later compared in that
        // same order.
        long itching = tapRow(pager, "Itching").getServerId();
        long pain = tapRow(pager, "Pain").getServerId();
        pager.setCurrentItem(3);
        ReminderWidget tracking = reminderWidget(pager, ReminderUtil.GOAL_REMINDER_ID);
        tracking.findViewById(R.id.reminderSwitch).performClick();
        ((Spinner) tracking.findViewById(R.id.recurrence_spinner)).setSelection(1);
        driver.settle(500); // the spinner reports its choice after a layout
        pager.setCurrentItem(4);
        // The treatment reminder is switched on without touching its recurrence, so it is expected
        // to stay RECURRENCE_NEVER.
        reminderWidget(pager, ReminderUtil.TREATMENT_REMINDER_ID).findViewById(R.id.reminderSwitch).performClick();
        pager.setCurrentItem(5);
        main.findViewById(R.id.info_end_button).performClick();
        driver.settle(500);

        // The gender is stored as a number: 2 after tapping female here, 1 after tapping male in
        // the next test.
        assertEquals(2, UserPreferences.getInstance().getGender(app));
        assertEquals(Arrays.asList(itching, pain), UserPreferences.getInstance().getTrackedSymptoms(app));
        Reminder goal = DbRemindersDataUtils.getInstance().getReminder(app, ReminderUtil.GOAL_REMINDER_ID);
        assertTrue(goal.isEnabled());
        assertEquals(Reminder.RECURRENCE_DAILY, goal.getRecurrence());
        // A daily reminder gives a repeating alarm of INTERVAL_DAY; the never-recurring one below
        // gives interval 0.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmOf(ReminderUtil.GOAL_REMINDER_ID).interval);
        Reminder treatment = DbRemindersDataUtils.getInstance().getReminder(app, ReminderUtil.TREATMENT_REMINDER_ID);
        assertTrue(treatment.isEnabled());
        assertEquals(Reminder.RECURRENCE_NEVER, treatment.getRecurrence());
        assertEquals(0, alarmOf(ReminderUtil.TREATMENT_REMINDER_ID).interval);
        TabHost tabHost = tabs(main);
        assertEquals("me_tab", tabHost.getCurrentTabTag());
        // Tab views are CompoundButtons, and finishing the wizard leaves the first one, me_tab,
        // checked.
        assertTrue(((CompoundButton) tabHost.getTabWidget().getChildTabViewAt(0)).isChecked());
    }

    @Test
    public void notNowKeepsEarlierChoicesAndWizardShowsOnlyOnce() {
        // A tracked symptom is stored before Main opens, to show that leaving early does not
        // overwrite a page that was never visited.
        UserPreferences.getInstance().setTrackedSymptoms(app, new ArrayList<>(Arrays.asList(7L)));
        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        main.findViewById(R.id.info_begin_button).performClick();
        tapRow(pager, app.getString(R.string.btn_title_male));

        // The left button is "not now"; pressing it on page 1 still keeps the gender chosen there.
        main.getSupportActionBar().getCustomView().findViewById(R.id.leftButton).performClick();
        driver.settle(500);

        assertEquals(1, UserPreferences.getInstance().getGender(app));
        // the symptoms page was never touched: the stored choice stays, and no alarm is set
        assertEquals(Arrays.asList(7L), UserPreferences.getInstance().getTrackedSymptoms(app));
        assertNull(alarmOf(ReminderUtil.GOAL_REMINDER_ID));
        tabs(main);
        // A second open of Main goes straight to the tabs, so the wizard shows only once.
        tabs(openMain());
    }

    @Test
    public void plusTabOpensTrackingDialogAndStaysOnCurrentTab() {
        // Marks the wizard done so that Main opens on the tabs.
        UserPreferences.getInstance().startupWizardDone(app);
        MainActivity main = openMain();
        TabHost tabHost = tabs(main);

        // Tab index 2 is the "+" tab.
        tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        driver.settle(500);

        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Any added TrackingDialogFragment counts; the |= keeps a match once one is found.
            shown |= f instanceof TrackingDialogFragment && f.isAdded();
        }
        assertTrue(shown);
        // The "+" tab opens the dialog but does not become the current or checked tab.
        assertEquals(0, tabHost.getCurrentTab());
        assertFalse(((CompoundButton) tabHost.getTabWidget().getChildTabViewAt(2)).isChecked());
    }

    /** Starts Main again; the rate dialog shown over it, or null. */
    private AlertDialog rateDialogOnStart() {
        // Clears the dialogs recorded earlier, so only this start's dialogs are searched.
        ShadowDialog.reset();
        openMain();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The dialog must still be showing and carry the rate message; other alert dialogs are
            // skipped.
            if (dialog.isShowing() && dialog instanceof AlertDialog && app.getString(R.string.rate_this_app_popup_alert_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Moves a stored rate date back by that many days, as time passing does. */
    private void daysPass(String key, int days) {
        SharedPreferences prefs = app.getSharedPreferences("invictus_user_preferences", Context.MODE_PRIVATE);
        // A missing key counts from now. For example, 14 days moves the value back by
        // 1,209,600,000 ms. commit writes synchronously, so the next start reads the new value.
        prefs.edit().putLong(key, prefs.getLong(key, System.currentTimeMillis()) - days * DAY).commit();
    }

    @Test
    public void rateDialogShowsOnceInstalledFifteenDays() {
        UserPreferences.getInstance().startupWizardDone(app);
        // The rate dialog does not show on the day of install, and not after 14 days; it shows
        // after 16 in total.
        assertNull(rateDialogOnStart());
        daysPass("android_rate_install_date", 14);
        assertNull(rateDialogOnStart());

        daysPass("android_rate_install_date", 2);

        assertNotNull(rateDialogOnStart());
    }

    @Test
    public void rateDialogRemindsLaterOrOpensStoreForGood() {
        UserPreferences.getInstance().startupWizardDone(app);
        // Main is opened once so the app's first start has run before the install date is moved
        // back.
        openMain();
        daysPass("android_rate_install_date", 16);
        // The neutral button is "remind later"; the next start then shows no dialog until the
        // remind interval date has been moved back 30 days.
        rateDialogOnStart().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        driver.settle(100);
        assertNull(rateDialogOnStart());
        daysPass("android_rate_remind_interval", 30);

        rateDialogOnStart().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Intent> started = driver.settle(100);

        // The first intent started after the positive button is a VIEW of the app's store page.
        Intent store = started.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lansanix.it.mypso&hl=it", store.getDataString());
        daysPass("android_rate_remind_interval", 60);
        // After the store was opened, moving time on a further 60 days still brings no dialog
        // back.
        assertNull(rateDialogOnStart());
    }

    @Test
    public void backOnceShowsToastTwiceFinishes() throws InterruptedException {
        UserPreferences.getInstance().startupWizardDone(app);
        MainActivity main = openMain();
        tabs(main);

        // The first press only shows the toast; back_pressed, reset in setup, records when it
        // happened.
        main.onBackPressed();
        assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // a second press more than 2 s later only shows the toast again
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // The third press comes right after the second, inside the window, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
