/*
 * Opens, and creates on first use, the SQLite file holding the reminders table, whose table and
 * column names come from DbRemindersDataUtils.RemindersTable.
 */
package com.lansanix.mypso.accesslayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansanix.mypso.accesslayer.DbRemindersDataUtils.RemindersTable;

/**
 * The reminders database that DbRemindersDataUtils reads and writes: one table, reminders.
 */
public class DbRemindersDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "reminders.db";
    /**
     * Stays at 1 as long as onCreate's schema is the only one.
     */
    private static final int DATABASE_VERSION = 1;

    public DbRemindersDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID is the table's own auto-increment row key, separate from COLUMN_NAME_ID; every
        // column, date and enabled flag included, is stored as INTEGER.
        db.execSQL("CREATE TABLE " + RemindersTable.TABLE_NAME + " ("
                + RemindersTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + RemindersTable.COLUMN_NAME_ID + " INTEGER, "
                + RemindersTable.COLUMN_NAME_DATE + " INTEGER, "
                + RemindersTable.COLUMN_NAME_RECURRENCE + " INTEGER, "
                + RemindersTable.COLUMN_NAME_ENABLED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
