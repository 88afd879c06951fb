/*
 * List adapter contract that also exposes and swaps its cursor.
 */
package dk.alririo.platforms.bmp.adapters;

import android.database.Cursor;
import android.widget.ListAdapter;

public interface ICursorAdapter extends ListAdapter {
    public Cursor getCursor();
    public Cursor swapCursor(Cursor cursor);
}
