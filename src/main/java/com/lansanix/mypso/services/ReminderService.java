/*
 * Schedules and cancels the alarm for one Reminder. The constructor builds a broadcast
 * PendingIntent to ReminderReceiver carrying the reminder id. startAlarm sets a one-shot, daily or
 * weekly wakeup alarm from the next fire date, and removeAlarm cancels it.
 */
package com.lansanix.mypso.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.receivers.ReminderReceiver;

import java.util.Date;

public class ReminderService {

    private Reminder mReminder;
    private Context context;
    private PendingIntent mAlarmSender;

    /**
     * Extra key that ReminderReceiver reads to pick the notification text.
     */
    public static String REMINDER_ID = "reminder_id";

    public ReminderService(Context context, Reminder reminder){
        this.mReminder = reminder;
        this.context = context;

        Intent mIntent = new Intent(context, ReminderReceiver.class);
        mIntent.putExtra(REMINDER_ID, this.mReminder.getReminderId());

        // Using the reminder id as request code gives each reminder its own PendingIntent. A new
        // ReminderService for the same reminder gets a matching one, so it can cancel or replace
        // an alarm set by an earlier instance.
        mAlarmSender = PendingIntent.getBroadcast(context, this.mReminder.getReminderId(), mIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void startAlarm() {
        // Schedule the alarm!
        Date nextFireDate = mReminder.getNextFireDate();

        // With no next fire date nothing is scheduled, and any alarm already set is left as it
        // was.
        if (nextFireDate != null) {
            long firstTime = nextFireDate.getTime();

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Reminder.RECURRENCE_NEVER fires once, Reminder.RECURRENCE_DAILY repeats daily,
            // anything else weekly
            if (mReminder.getRecurrence() == Reminder.RECURRENCE_NEVER)
                am.set(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
            else {
                // The weekly branch repeats every 7 × 86,400,000 = 604,800,000 ms.
                if (mReminder.getRecurrence() == Reminder.RECURRENCE_DAILY)
                    am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, mAlarmSender);
                else
                    am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY * 7, mAlarmSender);
            }
        }
    }

    public void removeAlarm(){

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels any alarm whose PendingIntent matches this one by request code and intent;
        // extras are not compared.
        am.cancel(mAlarmSender);

    }


}
