/*
 * Handles the alarm broadcast scheduled by ReminderService and posts a notification that opens
 * SplashScreenActivity. The reminder id extra chooses the text: GOAL_REMINDER_ID gets the tracking
 * text and any other id gets the treatment text. The string resource id doubles as the
 * notification id, so a new reminder of one kind replaces an earlier one of that kind still in the
 * panel.
 */
package com.lansanix.mypso.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lansanix.mypso.R;
import com.lansanix.mypso.SplashScreenActivity;
import com.lansanix.mypso.services.ReminderService;
import com.lansanix.mypso.utils.ReminderUtil;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // ReminderService puts this extra on every intent it schedules. getInt returns 0 when the
        // key is missing, which lands in the treatment branch unless GOAL_REMINDER_ID is 0.
        int id = intent.getExtras().getInt(ReminderService.REMINDER_ID);

        // Get the notification manager service.
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Instantiate the notification to display with the service.
        Notification.Builder notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(context.getText(R.string.app_name)).setWhen(System.currentTimeMillis());
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel on every broadcast is allowed; when the "reminders" channel
            // already exists, its user-chosen settings are kept.
            mNM.createNotificationChannel(new NotificationChannel("reminders", context.getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            notification.setChannelId("reminders");
        }

        // With request code 0 and this same intent, both reminder kinds share one PendingIntent.
        Intent openIntent = new Intent(context, SplashScreenActivity.class);
        // The PendingIntent to launch our activity if the user selects this
        // notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

        notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Set the info for the views that show in the notification panel.

        if(id == ReminderUtil.GOAL_REMINDER_ID){
            notification.setContentTitle(context.getText(R.string.app_name))
                    .setContentText(context.getText(R.string.tracking_reminder_default_text)).setContentIntent(contentIntent);

            // For example, two goal reminders firing before the user clears the first leave a
            // single notification.
            mNM.notify(R.string.tracking_reminder_default_text, notification.build());

        }else{
            notification.setContentTitle(context.getText(R.string.app_name))
                    .setContentText(context.getText(R.string.treatment_reminder_default_text)).setContentIntent(contentIntent);

            mNM.notify(R.string.treatment_reminder_default_text, notification.build());

        }

    }

}
