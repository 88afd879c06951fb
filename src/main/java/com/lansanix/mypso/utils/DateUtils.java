/*
 * Time helpers built around GMT Calendars: they create calendars, strip or shift their fields,
 * format timestamps as text, and return localized day and month abbreviations from string
 * resources. removeTime, removeDate and setMidnightDate change the calendar they are given in
 * place, so a caller passing a shared calendar sees it modified. getCurrentDateTimestamp and
 * getCurrentDate combine getGMTCalendar with removeTime to get the start of today in GMT.
 */
package com.lansanix.mypso.utils;

import android.content.Context;

import com.lansanix.mypso.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static Calendar getGMTCalendar() {
        Calendar calendar = Calendar.getInstance();
        // The time zone is set after getInstance, so the calendar keeps the current instant and
        // only its field view moves to GMT.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        return calendar;
    }

    public static Calendar getGMTCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timeInMillis);

        return calendar;
    }

    public static long removeTime(Calendar calendar, long timeInMillis) {
        // This overwrites the calendar's instant before zeroing, so its earlier value is lost.
        calendar.setTimeInMillis(timeInMillis);
        return removeTime(calendar);
    }
    
    public static long removeTime(Calendar calendar) {
        // Fields are cleared in the calendar's own time zone. For a GMT calendar, 129600000 ms
        // (1.5 days) becomes 86400000 ms, the start of day 1.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static long removeDate(Calendar calendar) {
        // Under a lenient calendar (the default), day 0 of a month resolves to the last day of the
        // previous month. The time fields stay as they were.
        calendar.set(Calendar.YEAR, 0);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 0);

        return calendar.getTimeInMillis();
    }

    public static void setMidnightDate(Calendar calendar) {
        // A lenient calendar accepts hour 24 and rolls it to 00:00 of the next day. Minutes,
        // seconds and milliseconds are not cleared here.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
    }

    public static long addDays(long firstDate, int days) {
        // The 24L makes the product a long, so large day counts do not overflow int: 2 days adds
        // 172800000 ms. Every day counts as exactly 24 hours.
        return firstDate + (days*24L*60*60*1000);
    }

    public static long getCurrentDatetimeTimestamp() {
        Calendar calendar = getGMTCalendar();

        return calendar.getTimeInMillis();
    }

    public static long getCurrentDateTimestamp() {
        Calendar calendar = getGMTCalendar();

        return removeTime(calendar);
    }

    public static Calendar getCurrentDate() {
        Calendar calendar = getGMTCalendar();

        // The returned calendar itself is modified, so it holds midnight GMT of today.
        removeTime(calendar);

        return calendar;
    }

    public static String getDateString(Date date) {
        String s;

        // A null date gives the literal "None" rather than throwing.
        if (date == null) {
            s = "None";
        }
        else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            s = df.format(date);
        }

        return s;
    }

    public static String getDateString(long timestamp) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // getTime() yields only the instant. SimpleDateFormat renders that instant in its own time
        // zone, the device default, not in the calendar's GMT.
        return df.format(getGMTCalendar(timestamp).getTime());
    }

    public static String getDateString(long timestamp, String dateTimeFormat) {
        SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat);

        return df.format(getGMTCalendar(timestamp).getTime());
    }

    /**
     * Get the abbreviated day from current day integer, where '1' is Sunday, '2' is Monday etc.
     * @param currentDay The current selected day CALENDER constant
     * @return The String abbreviated day
     */
    public static String getDayAbbreviated(Context context, int currentDay) {
        String result = null;
        // Calendar day constants run from 1 (SUNDAY) to 7 (SATURDAY); any other value leaves
        // result null.
        switch (currentDay) {
            case Calendar.SUNDAY:
                result = context.getString(R.string.me_view_abbriviated_day_sunday);
                break;
            case Calendar.MONDAY:
                result = context.getString(R.string.me_view_abbriviated_day_monday);
                break;
            case Calendar.TUESDAY:
                result = context.getString(R.string.me_view_abbriviated_day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                result = context.getString(R.string.me_view_abbriviated_day_wednesday);
                break;
            case Calendar.THURSDAY:
                result = context.getString(R.string.me_view_abbriviated_day_thursday);
                break;
            case Calendar.FRIDAY:
                result = context.getString(R.string.me_view_abbriviated_day_friday);
                break;
            case Calendar.SATURDAY:
                result = context.getString(R.string.me_view_abbriviated_day_saturday);
                break;
        }
        return result;
    }

    /**
     * Get the String representation of the calendar month
     * @param currentMonth   The integer representing the current month
     */
    public static String getMonthAbbreviated(Context context, int currentMonth) {
        String result = null;
        // Calendar month constants are zero-based, from 0 (JANUARY) to 11 (DECEMBER); any other
        // value, including a one-based 12, returns null.
        switch (currentMonth) {
            case Calendar.JANUARY:
                result = context.getString(R.string.me_view_abbriviated_month_january);
                break;
            case Calendar.FEBRUARY:
                result = context.getString(R.string.me_view_abbriviated_month_february);
                break;
            case Calendar.MARCH:
                result = context.getString(R.string.me_view_abbriviated_month_march);
                break;
            case Calendar.APRIL:
                result = context.getString(R.string.me_view_abbriviated_month_april);
                break;
            case Calendar.MAY:
                result = context.getString(R.string.me_view_abbriviated_month_may);
                break;
            case Calendar.JUNE:
                result = context.getString(R.string.me_view_abbriviated_month_june);
                break;
            case Calendar.JULY:
                result = context.getString(R.string.me_view_abbriviated_month_july);
                break;
            case Calendar.AUGUST:
                result = context.getString(R.string.me_view_abbriviated_month_august);
                break;
            case Calendar.SEPTEMBER:
                result = context.getString(R.string.me_view_abbriviated_month_september);
                break;
            case Calendar.OCTOBER:
                result = context.getString(R.string.me_view_abbriviated_month_october);
                break;
            case Calendar.NOVEMBER:
                result = context.getString(R.string.me_view_abbriviated_month_november);
                break;
            case Calendar.DECEMBER:
                result = context.getString(R.string.me_view_abbriviated_month_december);
                break;
        }
        return result;
    }
}
