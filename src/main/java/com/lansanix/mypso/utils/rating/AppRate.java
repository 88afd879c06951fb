package com.lansanix.mypso.utils.rating;

import android.app.Activity;
import android.content.Context;

import com.lansanix.mypso.preferences.UserPreferences;

import java.util.Date;

/**
 * Decides when the rate-the-app dialog of RateDialogManager shows: once the app has been installed
 * for installDays, launched launchTimes times, remindInterval days have passed since "Remind me
 * later", and the user has not answered yes or no. The dates and counts live in UserPreferences.
 */
public final class AppRate {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate singleton;

    private Context context;
    private int installDays;
    private int launchTimes;
    private int remindInterval;
    private boolean isShowNeutralButton;
    private boolean isShowTitle;
    private boolean isDebug;

    private AppRate() {
    }

    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate();
        }
        singleton.context = context.getApplicationContext();
        return singleton;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public AppRate setShowNeutralButton(boolean isShowNeutralButton) {
        this.isShowNeutralButton = isShowNeutralButton;
        return this;
    }

    public AppRate setShowTitle(boolean isShowTitle) {
        this.isShowTitle = isShowTitle;
        return this;
    }

    /**
     * In debug mode the dialog shows on every check, whatever the conditions.
     */
    public AppRate setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    /**
     * Counts this launch; the first launch also stores the install date.
     */
    public void monitor() {
        UserPreferences preferences = UserPreferences.getInstance();
        if (preferences.isFirstLaunch(context)) {
            preferences.setInstallDate(context);
        }
        preferences.setLaunchTimes(context, preferences.getLaunchTimes(context) + 1);
    }

    /**
     * Shows the dialog over the activity when the conditions are met (or in debug mode).
     *
     * @return true if the dialog was shown
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        boolean isMeetsConditions = singleton.isDebug || singleton.shouldShowRateDialog();
        if (isMeetsConditions && !activity.isFinishing()) {
            RateDialogManager.create(activity, singleton.isShowNeutralButton, singleton.isShowTitle, null, null).show();
        }
        return isMeetsConditions;
    }

    private boolean shouldShowRateDialog() {
        UserPreferences preferences = UserPreferences.getInstance();
        return preferences.getIsAgreeShowDialog(context)
                && preferences.getLaunchTimes(context) >= launchTimes
                && isOverDate(preferences.getInstallDate(context), installDays)
                && isOverDate(preferences.getRemindInterval(context), remindInterval);
    }

    private static boolean isOverDate(long targetDate, int thresholdDays) {
        return new Date().getTime() - targetDate >= thresholdDays * DAY_MILLIS;
    }
}
