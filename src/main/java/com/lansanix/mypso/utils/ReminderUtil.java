package com.lansanix.mypso.utils;

import android.content.Context;

import com.lansanix.mypso.accesslayer.DbRemindersDataUtils;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.services.ReminderService;

public class ReminderUtil {
    public static final int GOAL_REMINDER_ID = 1;
    public static final int TREATMENT_REMINDER_ID = 2;
    
    public static void updateReminder(Context c, Reminder mReminder) {
        ReminderService mReminderService;
        // A missing reminder, a missing date or recurrence -1 means nothing is stored or
        // scheduled.
        if (mReminder == null || mReminder.getReminderDate() == null || mReminder.getRecurrence() == -1) {
        	return;
        }
        
        // An id of -1 marks a reminder not yet stored. It is inserted and its alarm started.
        if (mReminder.getId() == -1) {
        	// add
    		DbRemindersDataUtils.getInstance().insertReminder(c, mReminder);
    		mReminderService = new ReminderService(c, mReminder);
    		mReminderService.startAlarm();
    		
    		if (mReminder.getRecurrence() == Reminder.RECURRENCE_NEVER) {
    			// no extra handling for Reminder.RECURRENCE_NEVER
    		}
        }
        else {
        	// For an existing reminder, enabled means update the row and reschedule. Disabled
        	// means delete the row and cancel the alarm. In both cases the database changes before
        	// the alarm.
        	if (mReminder.isEnabled()) {
		    	// update
	    		DbRemindersDataUtils.getInstance().updateReminder(c, mReminder);
	    		mReminderService = new ReminderService(c, mReminder);
	    		mReminderService.startAlarm();
	    	}
	    	else {
	    		// cancel
	    		DbRemindersDataUtils.getInstance().deleteReminder(c, mReminder);
	    		
	    		mReminderService = new ReminderService(c, mReminder);
	    		mReminderService.removeAlarm();

	    		if (mReminder.getRecurrence() == Reminder.RECURRENCE_NEVER) {
	    			// no extra handling for Reminder.RECURRENCE_NEVER
	    		}
	    	}
        }
    }

    /**
     * Retrieve a reminder, creating it if it doesn't exist
     * @param context The context used to access the database
     * @param id The ID of the reminder you want to retrieve
     * @return Retrieves the {@link Reminder} type specified, creates it if it doesn't exist
     */
    public static Reminder getReminder(Context context, int id) {
        DbRemindersDataUtils dbRemindersDataUtils = DbRemindersDataUtils.getInstance();

        // Never returns a missing reminder for an unknown id; a new one is created instead.
        return dbRemindersDataUtils.getCreateReminder(context, id);
    }
}
