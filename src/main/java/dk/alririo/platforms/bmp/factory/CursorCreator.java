/*
 * Contract for building models of type T from cursor rows.
 */
package dk.alririo.platforms.bmp.factory;

import android.database.Cursor;

public interface CursorCreator <T> {
    T createFromCursor(Cursor cursor);
    /**
     * In both factories shown, this drops column indexes cached from an earlier cursor.
     */
    void clear();
    T createEmptyModel();
}
