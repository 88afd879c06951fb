/*
 * Reminder with a record id, a reminder id, a recurrence code, a time of day carried in a Date,
 * and an enabled flag. getNextFireDate turns the time and recurrence into the next GMT moment
 * after now. getValuesString formats that moment after a localized recurrence label. Four fields
 * pass through a Parcel in one fixed order.
 */
package com.lansanix.mypso.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class Reminder implements Parcelable {
	public static final int RECURRENCE_NEVER = 0;
	
	/**
	 * Weekday codes equal Calendar's day constants, Sunday 1 to Saturday 7, so they can be set
	 * directly as DAY_OF_WEEK; 0 means never and 8 means daily.
	 */
	public static final int RECURRENCE_EVERY_SUNDAY = Calendar.SUNDAY;
	public static final int RECURRENCE_EVERY_MONDAY = Calendar.MONDAY;
	public static final int RECURRENCE_EVERY_TUESDAY = Calendar.TUESDAY;
	public static final int RECURRENCE_EVERY_WEDNESDAY = Calendar.WEDNESDAY;
	public static final int RECURRENCE_EVERY_THURSDAY = Calendar.THURSDAY;
	public static final int RECURRENCE_EVERY_FRIDAY = Calendar.FRIDAY;
	public static final int RECURRENCE_EVERY_SATURDAY = Calendar.SATURDAY;

	public static final int RECURRENCE_DAILY = 8;
	
	private int id;
	
	private int reminderId;
	
	private int recurrence;
	
	private Date reminderDate;
	
	private boolean enabled;

	public int getId() {
		return id;
	}
	
	public int getReminderId() {
		return reminderId;
	}

	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}

	public int getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(int recurrence) {
		this.recurrence = recurrence;
	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Reminder(){
		// -1 marks the ids and recurrence as unset; since enabled defaults to false,
		// getNextFireDate returns null before it would read the null date.
		recurrence = -1;
		reminderDate = null;
		reminderId = -1;
		id = -1;
	}
	
	public Reminder(int id, int reminderId, int recurrence, Date reminderDate, boolean enabled ){
		this.id = id;
		this.reminderId = reminderId;
		this.recurrence = recurrence;
		this.reminderDate = reminderDate;
		this.enabled = enabled;
	}
	
	public String getValuesString(Context context, int title){
		String reminderValuesString = "";
		
		Date nextReminderDate = getNextFireDate();
		if(nextReminderDate == null){
			reminderValuesString = context.getString(R.string.settings_summary_view_treatment_reminder_not_set);
		}else{
			String recurrenceStr = "";
			
			switch(getRecurrence()){
			case RECURRENCE_EVERY_FRIDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_friday);
				break;
			case RECURRENCE_EVERY_MONDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_monday);
				break;
			case RECURRENCE_EVERY_SATURDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_saturday);
				break;
			case RECURRENCE_EVERY_SUNDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_sunday);
				break;
			case RECURRENCE_EVERY_THURSDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_thursday);
				break;
			case RECURRENCE_EVERY_TUESDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_tuesday);
				break;
			case RECURRENCE_EVERY_WEDNESDAY:
				recurrenceStr = context.getString(R.string.recurrence_every_wednesday);
				break;
			case RECURRENCE_DAILY:
				recurrenceStr = context.getString(R.string.recurrence_daily);
				break;
			// RECURRENCE_NEVER and any unknown code, such as the -1 default, show the never label.
			default:
				recurrenceStr = context.getString(R.string.recurrence_never);
				break;
			}
			
			// Label and time are joined by two spaces; for example, daily at 09:30 on month 5, day
			// 3 gives the daily label followed by 09:30 (05/03).
			reminderValuesString=recurrenceStr + "  " + DateUtils.getDateString(nextReminderDate.getTime(), "HH:mm (MM/dd)");
		}
		
		return reminderValuesString;
	}
	
	public Date getNextFireDate(){
		Date nextFireDate=null;
		if(!enabled){
			return nextFireDate;
		}
		// Only hour and minute come from reminderDate; the date stays today's in GMT, seconds are
		// zeroed and milliseconds keep their current value.
		Calendar currentCalendar = DateUtils.getGMTCalendar();
		Calendar reminderCalendar = DateUtils.getGMTCalendar(reminderDate.getTime());
		Calendar calendar = DateUtils.getGMTCalendar();

		int hour = reminderCalendar.get(Calendar.HOUR_OF_DAY);
		int min = reminderCalendar.get(Calendar.MINUTE);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		
		// Example: at 10:00 GMT, a 09:30 daily reminder gives today's 09:30, which is not after
		// now, so one day is added and tomorrow's 09:30 results; never is handled the same way.
		if(recurrence == RECURRENCE_DAILY || recurrence == RECURRENCE_NEVER){
			if(calendar.after(currentCalendar)){
				nextFireDate = calendar.getTime();
			} else {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				nextFireDate = calendar.getTime();
			}
		} else {
			// The day moves within the calendar's current week and may land before now, in which
			// case seven days are added; for example, Wednesday 10:00 with a Monday 09:30 reminder
			// gives this week's Monday, which has passed, so next Monday 09:30.
			calendar.set(Calendar.DAY_OF_WEEK, recurrence);
			if(calendar.after(currentCalendar)){
				nextFireDate = calendar.getTime();
			}else{
				calendar.add(Calendar.DAY_OF_MONTH, 7);
				nextFireDate = calendar.getTime();
			}
		}
			
		return nextFireDate;
	}

	/**
	 * Reads in the order writeToParcel writes, rebuilding the date from its millisecond value.
	 */
	public Reminder(Parcel source) {
		id = source.readInt();
		reminderId = source.readInt();
		recurrence = source.readInt();
		reminderDate = new Date(source.readLong());
	}

	public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
		@Override
		public Reminder createFromParcel(Parcel source) {
			return new Reminder(source);
		}

		@Override
		public Reminder[] newArray(int size) {
			return new Reminder[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(reminderId);
		dest.writeInt(recurrence);
		// reminderDate must be non-null here, since its time is written as a long.
		dest.writeLong(reminderDate.getTime());
	}
}
