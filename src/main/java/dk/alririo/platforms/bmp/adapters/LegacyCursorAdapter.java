package dk.alririo.platforms.bmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The support library's SimpleCursorAdapter, which takes flags and swaps cursors before
 * Honeycomb.
 */
public class LegacyCursorAdapter extends SimpleCursorAdapter implements ICursorAdapter {

	public LegacyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
