/*
 * Stores reminders in a local SQLite table through a DbRemindersDatabase helper, reached via a
 * process-wide singleton. Insert, update and delete each create the helper on first use, open a
 * writable database, run one statement and close it, while each read builds a new helper.
 * getCreateReminder combines them: it reads by reminder id and, when no row exists, inserts a
 * disabled default and reads it back, so the caller gets the values as stored. Rows are matched
 * two ways: update uses the BaseColumns _ID, while delete and the reads use the reminder_id
 * column.
 */
package com.lansanix.mypso.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lansanix.mypso.models.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DbRemindersDataUtils {

    /**
     * Column names for the reminders table; the inherited _ID is a separate column from
     * reminder_id, which holds the reminder's own id.
     */
    public abstract static class RemindersTable implements BaseColumns {
        public static final String TABLE_NAME = "reminders";
        public static final String COLUMN_NAME_ID = "reminder_id";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_RECURRENCE = "recurrence";
        public static final String COLUMN_NAME_ENABLED = "enabled";
    }

    /**
     * Created on the first write from the Context passed then, and reused by later writes;
     * getReminder never uses it.
     */
    private DbRemindersDatabase mDbRemindersDatabase = null;

    private static DbRemindersDataUtils instance = null;

    private DbRemindersDataUtils() {
    }

    /**
     * Lazily creates the single shared instance on the first call and returns that same object
     * afterwards.
     */
    public static DbRemindersDataUtils getInstance() {
        if (instance == null) {
            instance = new DbRemindersDataUtils();
        }

        return instance;
    }

    public void insertReminder(Context c, Reminder reminder) {
        if (mDbRemindersDatabase == null) {
            mDbRemindersDatabase = new DbRemindersDatabase(c);
        }

        SQLiteDatabase db = mDbRemindersDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RemindersTable.COLUMN_NAME_ID, reminder.getReminderId());
        // The date is stored as epoch milliseconds, which getReminder reads back as a string and
        // turns into a Date with Long.parseLong.
        values.put(RemindersTable.COLUMN_NAME_DATE, reminder.getReminderDate().getTime());
        values.put(RemindersTable.COLUMN_NAME_RECURRENCE, reminder.getRecurrence());
        // The flag is stored as 1 or 0, and getReminder treats only 1 as enabled.
        values.put(RemindersTable.COLUMN_NAME_ENABLED, (reminder.isEnabled() ? 1 : 0));

        db.insert(RemindersTable.TABLE_NAME, null, values);
        db.close();
    }

    public void updateReminder(Context c, Reminder reminder) {
        if (mDbRemindersDatabase == null) {
            mDbRemindersDatabase = new DbRemindersDatabase(c);
        }

        SQLiteDatabase db = mDbRemindersDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RemindersTable.COLUMN_NAME_ID, reminder.getReminderId());
        values.put(RemindersTable.COLUMN_NAME_DATE, reminder.getReminderDate().getTime());
        values.put(RemindersTable.COLUMN_NAME_RECURRENCE, reminder.getRecurrence());
        values.put(RemindersTable.COLUMN_NAME_ENABLED, (reminder.isEnabled() ? 1 : 0));

        // Matches on _ID rather than reminder_id, so the Reminder passed in must carry the _ID
        // read back from the table.
        String selection = RemindersTable._ID + "=?";
        String[] selectionArgs = { "" + reminder.getId() };

        db.update(
                RemindersTable.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        db.close();
    }

    public void deleteReminder(Context c, Reminder reminder) {
        if (mDbRemindersDatabase == null) {
            mDbRemindersDatabase = new DbRemindersDatabase(c);
        }

        SQLiteDatabase db = mDbRemindersDatabase.getWritableDatabase();
        // Deletes by reminder_id, so every row with that reminder id is removed.
        String selection = RemindersTable.COLUMN_NAME_ID + "=?";
        String[] selectionArgs = { "" + reminder.getReminderId() };
        db.delete(RemindersTable.TABLE_NAME, selection, selectionArgs);
        db.close();
    }

    public Reminder getReminder(Context c, int reminderId) {
        Reminder reminder = null;

        // A new helper is built on every read instead of reusing mDbRemindersDatabase.
        DbRemindersDatabase mDbHelper = new DbRemindersDatabase(c);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor reminderRows = db.query(
                false,
                RemindersTable.TABLE_NAME,          //table
                null,                               //columns
                RemindersTable.COLUMN_NAME_ID + " = ?",  //selection
                new String[] {"" + reminderId},     //selectionArgs
                null,                               //groupBy
                null,                               //having
                null,                               //orderBy
                null);                              //limit

        // Only the first matching row is used; if nothing matches, reminder stays null and null is
        // returned.
        if (reminderRows != null && reminderRows.moveToFirst()) {
            // Arguments follow the constructor's order: _ID, reminder_id, recurrence, date and
            // then the enabled flag.
            reminder = new Reminder(
                    reminderRows.getInt(reminderRows.getColumnIndex(RemindersTable._ID)),
                    reminderRows.getInt(reminderRows.getColumnIndex(RemindersTable.COLUMN_NAME_ID)),
                    reminderRows.getInt(reminderRows.getColumnIndex(RemindersTable.COLUMN_NAME_RECURRENCE)),
                    new Date(Long.parseLong(reminderRows.getString(reminderRows.getColumnIndex(RemindersTable.COLUMN_NAME_DATE)))),
                    (reminderRows.getInt(reminderRows.getColumnIndex(RemindersTable.COLUMN_NAME_ENABLED)) == 1) ? true : false
            );
        }
        assert reminderRows != null;
        reminderRows.close();

        db.close();

        return reminder;
    }

    /**
     * Returns the stored reminder, or inserts a disabled default with recurrence
     * Reminder.RECURRENCE_NEVER for this id.
     */
    public Reminder getCreateReminder(Context c, int reminderId) {
        Reminder reminder = getReminder(c, reminderId);

        if (reminder == null) {
            reminder = new com.lansanix.mypso.models.Reminder();

            // default time: now, with the seconds set to 59
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.SECOND, 59);
            reminder.setReminderDate(cal.getTime());
            reminder.setReminderId(reminderId);
            reminder.setRecurrence(Reminder.RECURRENCE_NEVER);
            reminder.setEnabled(false);

            // Reading the row back after inserting it returns the stored form, including the _ID
            // that updateReminder matches on.
            insertReminder(c, reminder);
            reminder = getReminder(c, reminderId);
        }

        return reminder;
    }

}
