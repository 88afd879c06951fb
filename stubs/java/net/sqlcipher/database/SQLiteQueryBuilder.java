/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project. The served
 * SQLCipher AAR holds only Android native libraries, which do not load on the build host, so this
 * builder is the platform's own, taking the stand-in SQLiteDatabase as well.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        try {
            return query(db.getDatabase(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
