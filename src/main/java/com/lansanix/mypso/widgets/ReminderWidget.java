/*
 * Compound view that edits one Reminder through an on/off toggle, a 24-hour time picker and a
 * recurrence spinner, inflated from reminder_widget_layout. Each control's listener writes its
 * value straight into the shared mReminder and then passes that same object to the registered
 * OnChangeEventListener. setReminder swaps in another Reminder and pushes its fields into the
 * controls. Turning the toggle on shows the details panel and turning it off hides it. setReminder
 * relies on the views bound in init, so it works only on a constructed widget.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lansanix.mypso.R;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.utils.ReminderUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReminderWidget extends LinearLayout {
    private Spinner mRecurrenceSpinner;
    private TimePicker mTimerPicker;
    private OnChangeEventListener mListener;
    /**
     * Starts as a fresh Reminder so the handlers have an object to write to before setReminder
     * runs. After setReminder, the handlers mutate the caller's instance instead.
     */
    private Reminder mReminder = new Reminder();
    private ToggleButton mReminderSwitch;
    private View mReminderDetails;
    private TextView mTitle;

    public ReminderWidget(Context context) {
        super(context);
        init();
    }

    public ReminderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReminderWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.reminder_widget_layout, this);
        mTitle = (TextView) findViewById(R.id.title);
        mReminderDetails = findViewById(R.id.reminderDetails);
        mReminderSwitch = (ToggleButton) findViewById(R.id.reminderSwitch);
        mReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The enabled flag is written before notifying, so the listener sees the new
                // state. Switching off reports through deleteReminder, which passes the same
                // reminder with enabled now false.
                mReminder.setEnabled(isChecked);
                if (isChecked) {
                    mReminderDetails.setVisibility(VISIBLE);
                    updateReminder();
                } else {
                    mReminderDetails.setVisibility(GONE);
                    deleteReminder();
                }
            }
        });
        mTimerPicker = (TimePicker) findViewById(R.id.timePicker);
        mTimerPicker.setIs24HourView(true);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The new date is built from today, not from the reminder's old date. Picking
                // 07:30 yields today at 07:30:00, with seconds zeroed but milliseconds left as the
                // current clock had them.
                Calendar time = GregorianCalendar.getInstance();
                time.setTime(new Date());
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);

                mReminder.setReminderDate(time.getTime());
                updateReminder();
            }
        });

        mRecurrenceSpinner = (Spinner) findViewById(R.id.recurrence_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.add_reminder_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRecurrenceSpinner.setAdapter(adapter);
        mRecurrenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // add_reminder_values is read as a parallel array to add_reminder_array, so
                // spinner position 2 stores values[2] as the recurrence. Both resources must keep
                // the same length and order.
                int[] values = getResources().getIntArray(R.array.add_reminder_values);
                mReminder.setRecurrence(values[position]);
                updateReminder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the live instance that the control handlers keep mutating, not a snapshot.
     */
    public Reminder getReminder() {
        return mReminder;
    }

    public void setReminder(Reminder reminder) {
        this.mReminder = reminder;

        // Any other reminder id leaves the title as the layout set it.
        switch (mReminder.getReminderId()) {
            case ReminderUtil.GOAL_REMINDER_ID:
                mTitle.setText(R.string.edit_reminder_tracking_header);
                break;
            case ReminderUtil.TREATMENT_REMINDER_ID:
                mTitle.setText(R.string.edit_reminder_treatment_header);
                break;
        }

        // setChecked fires the toggle listener when the state actually changes, so this setup can
        // show or hide the details and notify the listener.
        mReminderSwitch.setChecked(mReminder.isEnabled());

        Calendar time = GregorianCalendar.getInstance();
        time.setTime(mReminder.getReminderDate());
        mTimerPicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        mTimerPicker.setCurrentMinute(time.get(Calendar.MINUTE));

        // Selects the spinner entry whose value equals the stored recurrence. With no match the
        // spinner keeps its current entry, and with duplicate values the last match wins.
        int values[] = getResources().getIntArray(R.array.add_reminder_values);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == mReminder.getRecurrence()) {
                mRecurrenceSpinner.setSelection(i);
            }
        }
    }

    private void updateReminder() {
        if (mListener != null) {
            mListener.onChangeEvent(mReminder);
        }
    }

    private void deleteReminder() {
        if (mListener != null) {
            mListener.onChangeEvent(mReminder);
        }
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setOnChangeEventListener(OnChangeEventListener eventListener) {
        this.mListener = eventListener;
    }

    public interface OnChangeEventListener<D> {
        public void onChangeEvent(Reminder reminder);
    }
}
