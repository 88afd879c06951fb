/*
 * Wraps one app-private SharedPreferences file. It holds user settings: gender, tracked symptom
 * ids as JSON, the tip index, and show-once flags for terms, wizard and help screens. It also
 * holds counters and timestamps for a rating prompt. Each getter reads one key with a default, and
 * each setter opens an editor, writes one key and calls apply. The object holds only constant key
 * names, so the getInstance object and any directly constructed one read and write the same file.
 */
package com.lansanix.mypso.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansanix.mypso.Constants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class UserPreferences {

    /**
     * Name of the preferences file; renaming it makes every stored value unreachable.
     */
    private final String USER_PREFERENCES = "invictus_user_preferences";
    /**
     * Changing any key string leaves the values saved under the old key orphaned.
     */
    private final String TRACKED_SYMPTOMS_KEY = "tracked_symptoms";
    private final String GENDER_KEY = "gender";
    private final String CURRENT_POST_TRACKING_TIP_INDEX_KEY = "currentPostTrackingTipIndex";
    private final String TERMS_OF_USE = "termsofuse_key";
    private final String STARTUP_WIZZARD_SHOWN = "startupwizard_shown_key";
    private final String ME_HELP_SHOW = "me_help_shown_key";
    private final String COMMUNITY_HELP_SHOW = "community_help_shown_key";

    /**
     * These rating keys are static while the others are instance fields; both kinds are constant.
     */
    private static final String PREF_KEY_IS_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";
    private static final String PREF_KEY_REMIND_INTERVAL = "android_rate_remind_interval";
    private static final String PREF_KEY_INSTALL_DATE = "android_rate_install_date";
    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    private static final String PREF_KEY_EVENT_TIMES = "android_rate_event_times";

    private static UserPreferences instance;

    public UserPreferences() {
    }

    /**
     * Lazy and unsynchronized, but instances carry no state, so a second instance created in a
     * race behaves identically.
     */
    public static UserPreferences getInstance() {
        if (instance == null) {
            instance = new UserPreferences();
        }
        return instance;
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, and its changes land only when apply or commit runs on it.
     */
    public Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    public void setGender(Context context, int gender) {
        Editor editor = getPreferencesEditor(context);
        editor.putInt(GENDER_KEY, gender);
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getGender already sees the new value.
        editor.apply();
    }

    public int getGender(Context context) {
        // Constants.UNKNOWN is returned when no gender has been stored.
        return getPreferences(context).getInt(GENDER_KEY, Constants.UNKNOWN);
    }

    /**
     * Stored as a JSON array, for example [3,7] for ids 3 and 7. A null list is stored as the text
     * null, which reads back as an empty list.
     */
    public void setTrackedSymptoms(Context context, ArrayList<Long> array) {
        Editor editor = getPreferencesEditor(context);
        Gson gson = new Gson();
        String json = gson.toJson(array);
        editor.putString(TRACKED_SYMPTOMS_KEY, json);
        editor.apply();
    }

    /**
     * The TypeToken keeps the element type, so Gson yields Long values. A missing key gives null
     * text, fromJson returns null, and the method returns an empty list.
     */
    public ArrayList<Long> getTrackedSymptoms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(TRACKED_SYMPTOMS_KEY, null);
        Type type = new TypeToken<ArrayList<Long>>() {
        }.getType();
        ArrayList<Long> result = gson.fromJson(json, type);
        if (result == null) result = new ArrayList<>();

        return result;
    }

    /**
     * The stored flag means the terms still need showing. It defaults to true until termsOfUseDone
     * stores false.
     */
    public boolean showTermsOfUse(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(TERMS_OF_USE, true);
    }

    public void termsOfUseDone(Context context) {
        Editor editor = getPreferencesEditor(context);
        editor.putBoolean(TERMS_OF_USE, false);
        editor.apply();
    }

    /**
     * Same pattern as the terms: true, the default, means the wizard is still to show, and
     * startupWizardDone flips it to false.
     */
    public boolean showStartupWizard(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(STARTUP_WIZZARD_SHOWN, true);
    }

    public void startupWizardDone(Context context) {
        Editor editor = getPreferencesEditor(context);
        editor.putBoolean(STARTUP_WIZZARD_SHOWN, false);
        editor.apply();
    }

    /**
     * Defaults to true. Unlike the terms and wizard flags, setShowMeHelp can turn it back on.
     */
    public boolean showMeHelp(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(ME_HELP_SHOW, true);
    }

    public void setShowMeHelp(Context context, boolean showMeHelp) {
        Editor editor = getPreferencesEditor(context);
        editor.putBoolean(ME_HELP_SHOW, showMeHelp);
        editor.apply();
    }

    public boolean showCommunityHelp(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(COMMUNITY_HELP_SHOW, true);
    }

    public void setShowCommunityHelp(Context context, boolean showCommunityHelp) {
        Editor editor = getPreferencesEditor(context);
        editor.putBoolean(COMMUNITY_HELP_SHOW, showCommunityHelp);
        editor.apply();
    }

    public void setCurrentPostTrackingTipIndex(Context context, int currentPostTrackingTipIndex) {
        Editor editor = getPreferencesEditor(context);
        editor.putInt(CURRENT_POST_TRACKING_TIP_INDEX_KEY, currentPostTrackingTipIndex);
        editor.apply();
    }

    public int getCurrentPostTrackingTipIndex(Context context) {
        // Defaults to 0 before any index is stored.
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getInt(CURRENT_POST_TRACKING_TIP_INDEX_KEY, 0);
    }

    /**
     * Stores whether the rating dialog may be shown on this device.
     *
     * @param context instance android application context
     */
    public void setAgreeShowDialog(final Context context, boolean isAgree) {
        Editor editor = getPreferencesEditor(context);
        editor.putBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, isAgree);
        editor.apply();
    }

    public boolean getIsAgreeShowDialog(final Context context) {
        // Defaults to true, so the dialog is allowed until setAgreeShowDialog stores false.
        return getPreferences(context).getBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, true);
    }

    /**
     * Stores the time at which this is called as the remind interval.
     *
     * @param context
     */
    public void setRemindInterval(final Context context) {
        final Editor editor = getPreferencesEditor(context);
        // In one editor the later put replaces this pending removal, so the key ends up holding
        // the current time.
        editor.remove(PREF_KEY_REMIND_INTERVAL);
        // The value is a moment in epoch milliseconds, not a length of time. getRemindInterval
        // returns 0 when it was never set.
        editor.putLong(PREF_KEY_REMIND_INTERVAL, (new Date()).getTime());
        editor.apply();
    }

    public long getRemindInterval(final Context context) {
        return getPreferences(context).getLong(PREF_KEY_REMIND_INTERVAL, 0);
    }

    /**
     * Stores the time at which this is called as the install date.
     *
     * @param context instance android application context
     */
    public void setInstallDate(final Context context) {
        final Editor editor = getPreferencesEditor(context);
        // Each call overwrites the date. isFirstLaunch reports true only until the first call
        // here.
        editor.putLong(PREF_KEY_INSTALL_DATE, (new Date()).getTime());
        editor.apply();
    }

    public long getInstallDate(final Context context) {
        return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0);
    }

    /**
     * Stores the number of times the app has been launched.
     *
     * @param context instance android application context
     */
    public void setLaunchTimes(final Context context, int mLaunchTimes) {
        // Stores the count exactly as given; the caller does the counting.
        final Editor editor = getPreferencesEditor(context);
        editor.putInt(PREF_KEY_LAUNCH_TIMES, mLaunchTimes);
        editor.apply();
    }

    public int getLaunchTimes(final Context context) {
        return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    /**
     * Returns true if no install date has been stored yet.
     *
     * @param context instance android application context
     * @return true if the launch was the first one, otherwise false
     */
    public boolean isFirstLaunch(final Context context) {
        // Uses the install date as the marker: it is 0 before setInstallDate runs and a real
        // timestamp afterwards.
        return getInstallDate(context) == 0L;
    }

    /**
     * Returns the stored number of app-defined events.
     *
     * @param context instance android application context
     * @return int the event times
     */
    public int getEventTimes(final Context context) {
        return getPreferences(context).getInt(PREF_KEY_EVENT_TIMES, 0);
    }

    /**
     * Stores the given count as is, like setLaunchTimes.
     */
    public void setEventTimes(final Context context, int mEventTimes) {
        final Editor editor = getPreferencesEditor(context);
        editor.putInt(PREF_KEY_EVENT_TIMES, mEventTimes);
        editor.apply();
    }
}
