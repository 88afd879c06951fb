/*
 * Keeps a chart's date window in one of three period modes and hands it to a listener as parallel
 * start and end arrays. Each mode has its own GMT calendar holding the end of the visible window:
 * 14 days for week, 3 months for month and 12 months for year. next and back move that end within
 * minDate and maxDate, or show a toast when they cannot. setState resets the end for the new mode.
 * Both paths then call triggerDateChanged, which builds the slot arrays backwards from the end,
 * notifies the callback and restores the calendar. The callback must be set first: without it no
 * arrays are built, and the getters that read them fail.
 */
package com.lansanix.mypso.widgets.graph;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarController {

    public static String START_DATE_KEY = "end_date";
    public static String END_DATE_KEY = "start_date";
    public static String STATE_KEY = "state";
    private final Calendar weekCalendar;
    private final Calendar monthCalendar;
    private final Calendar yearCalendar;
    private Toast toast;
    private Context context;
    /**
     * startDate[i] and endDate[i] bound slot i, oldest first. Each slot's start equals the
     * previous slot's end.
     */
    private long[] startDate;
    private long[] endDate;
    private CalendarControllerListener callback;
    /**
     * Chooses which calendar next, back, getDate and the array builders act on.
     */
    private PERIOD_TYPE state = PERIOD_TYPE.WEEK_STATE;

    /**
     * Unbounded by default, so navigation never stops until setTimeInterval narrows it.
     */
    private Long minDate = Long.MIN_VALUE;
    private Long maxDate = Long.MAX_VALUE;

    public enum PERIOD_TYPE {
        WEEK_STATE,
        MONTH_STATE,
        YEAR_STATE
    }

    public interface CalendarControllerListener {
        public void onDateChanged(PERIOD_TYPE state, long[] startDate, long[] endDate);
    }

    public CalendarController(Context context) {
        this.context = context;

        weekCalendar = DateUtils.getGMTCalendar();

        weekCalendar.set(Calendar.WEEK_OF_YEAR, weekCalendar.get(Calendar.WEEK_OF_YEAR) + 1);

        monthCalendar = DateUtils.getGMTCalendar();
        yearCalendar = DateUtils.getGMTCalendar();

        resetCalendar();
    }

    private void resetCalendar() {
        switch (state) {
            case WEEK_STATE:
                weekCalendar.setTime(new Date());

                // Weeks start on Monday whatever the locale, so this is the Sunday ending the
                // current week and the 14 days hold today.
                weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                weekCalendar.set(Calendar.HOUR_OF_DAY, 23);
                weekCalendar.set(Calendar.MINUTE, 59);
                weekCalendar.set(Calendar.SECOND, 59);
                weekCalendar.set(Calendar.MILLISECOND, 59);
                break;
            case MONTH_STATE:
                // Moves to the last day of the month the calendar already holds, at the last
                // second of that day, so the window includes that whole day.
                monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                monthCalendar.set(Calendar.HOUR_OF_DAY, 23);
                monthCalendar.set(Calendar.MINUTE, 59);
                monthCalendar.set(Calendar.SECOND, 59);
                monthCalendar.set(Calendar.MILLISECOND, 59);
                break;
            case YEAR_STATE:
                // Moves to the last day of the year the calendar holds, so the year window runs
                // through December.
                yearCalendar.set(Calendar.DAY_OF_YEAR, yearCalendar.getActualMaximum(Calendar.DAY_OF_YEAR));
                yearCalendar.set(Calendar.HOUR_OF_DAY, 23);
                yearCalendar.set(Calendar.MINUTE, 59);
                yearCalendar.set(Calendar.SECOND, 59);
                yearCalendar.set(Calendar.MILLISECOND, 59);
                break;
        }
    }

    public void next() {
        boolean flag = false;

        switch (state) {
            case WEEK_STATE:
                // The check comes before the move, so one step may land past maxDate. For example,
                // an end 10 days before maxDate is allowed to move to 4 days after it; the next
                // call is then refused and only shows the toast.
                if (weekCalendar.getTimeInMillis() < maxDate) {
                    weekCalendar.add(Calendar.DAY_OF_YEAR, 14);
                    flag = true;
                }
                break;
            case MONTH_STATE:
                if (monthCalendar.getTimeInMillis() < maxDate) {
                    // After adding months, the day is reset to the month's last day, because add
                    // keeps the day number where it can. From 30 Sep, three months on gives 30
                    // Dec, which becomes 31 Dec.
                    monthCalendar.add(Calendar.MONTH, 3);
                    monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    flag = true;
                }
                break;
            case YEAR_STATE:
                if (yearCalendar.getTimeInMillis() < maxDate) {
                    yearCalendar.add(Calendar.YEAR, 1);
                    flag = true;
                }
                break;
        }

        if (flag) {
            triggerDateChanged();
        } else {
            // Cancelling the previous toast keeps repeated taps from queuing messages.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, R.string.no_next_data, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void back() {
        boolean flag = false;

        switch (state) {
            case WEEK_STATE:
                // Here the move comes first and is undone when the new end is not after minDate,
                // so the window never ends at or before minDate.
                weekCalendar.add(Calendar.DAY_OF_YEAR, -14);

                if (weekCalendar.getTimeInMillis() > minDate) {
                    flag = true;
                } else {
                    weekCalendar.add(Calendar.DAY_OF_YEAR, 14);
                }
                break;
            case MONTH_STATE:
                monthCalendar.add(Calendar.MONTH, -3);
                // Applies the same last-day reset as next. The undo repeats it so the end returns
                // to a month end.
                monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                if (monthCalendar.getTimeInMillis() > minDate) {
                    flag = true;
                } else {
                    monthCalendar.add(Calendar.MONTH, 3);
                    monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            case YEAR_STATE:
                yearCalendar.add(Calendar.YEAR, -1);

                if (yearCalendar.getTimeInMillis() > minDate) {
                    flag = true;
                } else {
                    yearCalendar.add(Calendar.YEAR, 1);
                }
                break;
        }

        if (flag) {
            triggerDateChanged();
        } else {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, R.string.no_previous_data, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void triggerDateChanged() {
        switch (state) {
            case WEEK_STATE:
                if (callback != null) {
                    int length = 14;
                    Log.v("Invictus", "Start Date Week:" + weekCalendar.getTime().toString());
                    // Fresh arrays are made each time, so arrays handed to earlier callbacks are
                    // not changed later.
                    startDate = new long[length];
                    endDate = new long[length];
                    // Walks back one day per slot from the window end. With the end at Sunday
                    // 23:59:59, endDate[13] is that instant and startDate[13] is the same time on
                    // Saturday. The walk continues down to endDate[0], on the Monday 13 days
                    // earlier.
                    for (int i = length - 1; i >= 0; i--) {
                        endDate[i] = weekCalendar.getTimeInMillis();
                        weekCalendar.add(Calendar.DAY_OF_YEAR, -1);
                        startDate[i] = weekCalendar.getTimeInMillis();
                    }

                    callback.onDateChanged(state, startDate, endDate);

                    Log.v("Invictus", "End Date Week:" + weekCalendar.getTime().toString());

                    // The loop left the calendar 14 days back; restoring the last end keeps next
                    // and back working from the window end.
                    weekCalendar.setTimeInMillis(endDate[endDate.length - 1]);
                }

                break;
            case MONTH_STATE:
                if (callback != null) {
                    int length = 3;
                    startDate = new long[length];
                    endDate = new long[length];

                    // Each step goes back one month and resets to that month's last day, because
                    // add alone keeps the day. From 31 Mar it gives end of Feb, then 28 Jan, which
                    // becomes 31 Jan, then 31 Dec. So the slots are Dec–Jan, Jan–Feb and Feb–Mar
                    // month ends.
                    for (int i = length - 1; i >= 0; i--) {
                        endDate[i] = monthCalendar.getTimeInMillis();
                        monthCalendar.add(Calendar.MONTH, -1);
                        monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        startDate[i] = monthCalendar.getTimeInMillis();
                    }

                    callback.onDateChanged(state, startDate, endDate);

                    monthCalendar.setTimeInMillis(endDate[endDate.length - 1]);
                }
                break;
            case YEAR_STATE:
                if (callback != null) {
                    int length = 12;
                    startDate = new long[length];
                    endDate = new long[length];

                    // Performs the same monthly walk for twelve slots. With the end on 31 Dec, the
                    // slots cover January to December of that year.
                    for (int i = length - 1; i >= 0; i--) {
                        endDate[i] = yearCalendar.getTimeInMillis();
                        yearCalendar.add(Calendar.MONTH, -1);
                        yearCalendar.set(Calendar.DAY_OF_MONTH, yearCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        startDate[i] = yearCalendar.getTimeInMillis();
                    }
                    callback.onDateChanged(state, startDate, endDate);

                    yearCalendar.setTimeInMillis(endDate[11]);
                }
                break;
        }
    }

    /**
     * Labels follow the current mode. Week uses the weekday of each slot's end, which needs
     * endDate to be built. Month uses the window's month and the two before it. Year uses fixed
     * January to December, matching the year window, which always ends on 31 December.
     */
    public String[] getGraphXValues() {
        String[] temp = null;
        switch (state) {
            case WEEK_STATE:
                temp = new String[endDate.length];

                int i = 0;
                Calendar c = DateUtils.getGMTCalendar();
                for (Long time : endDate) {
                    c.setTimeInMillis(time);
                    int value = c.get(Calendar.DAY_OF_WEEK);
                    temp[i++] = DateUtils.getDayAbbreviated(context, value);
                }
                break;
            case MONTH_STATE:
                temp = new String[3];
                // The calendar is stepped back to read the labels and then restored, so the window
                // end is unchanged.
                long curMonthCurrentTimeInMilis = monthCalendar.getTimeInMillis();

                temp[2] = DateUtils.getMonthAbbreviated(context, monthCalendar.get(Calendar.MONTH));

                monthCalendar.add(Calendar.MONTH, -1);
                temp[1] = DateUtils.getMonthAbbreviated(context, monthCalendar.get(Calendar.MONTH));

                monthCalendar.add(Calendar.MONTH, -1);
                temp[0] = DateUtils.getMonthAbbreviated(context, monthCalendar.get(Calendar.MONTH));

                monthCalendar.setTimeInMillis(curMonthCurrentTimeInMilis);
                break;
            case YEAR_STATE:
                temp = new String[12];
                for (int j = 0; j < 12; j++) {
                    temp[j] = DateUtils.getMonthAbbreviated(context, j);
                }
                break;
        }
        return temp;
    }

    /**
     * Returns the earliest start and latest end of the last published window. Both need
     * triggerDateChanged to have built the arrays.
     */
    public long getStartDate() {
        return startDate[0];
    }

    public long getEndDate() {
        return endDate[endDate.length - 1];
    }

    public long[] getStartDateArray() {
        return startDate;
    }

    public long[] getEndDateArray() {
        return endDate;
    }

    /**
     * Each mode change starts from that mode's reset end and publishes it at once.
     */
    public void setState(PERIOD_TYPE state) {
        if (toast != null) {
            toast.cancel();
        }
        this.state = state;
        resetCalendar();
        triggerDateChanged();
    }

    public void setCallback(CalendarControllerListener callback) {
        this.callback = callback;
    }

    public CalendarControllerListener getCallback() {
        return this.callback;
    }

    /**
     * Bounds are in milliseconds. next stops once the end reaches maxDate, and back never moves
     * the end to minDate or earlier.
     */
    public void setTimeInterval(Long minDate, Long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public Date getDate() {
        Date res = null;
        switch (state) {
            case WEEK_STATE:
                res = weekCalendar.getTime();
                break;
            case MONTH_STATE:
                res = monthCalendar.getTime();
                break;
            case YEAR_STATE:
                res = yearCalendar.getTime();
                break;
            default:
                res = weekCalendar.getTime();
                break;
        }
        return res;
    }

    public PERIOD_TYPE getState() {
        return state;
    }
}
