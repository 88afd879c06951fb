package com.lansanix.mypso.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansanix.mypso.R;
import com.lansanix.mypso.SplashScreenActivity;
import com.lansanix.mypso.services.ReminderService;

/**
 * Shows a notification when a reminder alarm set by ReminderService fires.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Expects the extras that ReminderService adds. If REMINDER_ID is absent, id is 0 and the
        // treatment text is shown.
        int id = intent.getExtras().getInt(ReminderService.REMINDER_ID);

        // Get the notification manager service.
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Instantiate the notification to display with the service.
        Notification notification = new Notification(R.drawable.ic_launcher, context.getText(R.string.app_name),
                System.currentTimeMillis());

        Intent openIntent = new Intent(context, SplashScreenActivity.class);
        // The PendingIntent to launch our activity if the user selects this
        // notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, 0);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Set the info for the views that show in the notification panel.

        if(id == 1){
            notification.setLatestEventInfo(context, context.getText(R.string.app_name),
                    context.getText(R.string.tracking_reminder_default_text), contentIntent);

            // The string resource id doubles as the notification id, so a new reminder of one kind
            // replaces the previous one of that kind.
            mNM.notify(R.string.tracking_reminder_default_text, notification);

        }else{
            notification.setLatestEventInfo(context, context.getText(R.string.app_name),
                    context.getText(R.string.treatment_reminder_default_text), contentIntent);

            mNM.notify(R.string.treatment_reminder_default_text, notification);

        }

    }

}
