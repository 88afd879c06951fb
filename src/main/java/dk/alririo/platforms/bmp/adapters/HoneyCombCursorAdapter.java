/*
 * Passes its arguments, flags included, unchanged to the framework's SimpleCursorAdapter so that
 * it can serve as an ICursorAdapter.
 */
package dk.alririo.platforms.bmp.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The framework's SimpleCursorAdapter, which takes flags from Honeycomb on.
 */
@TargetApi(11)
public class HoneyCombCursorAdapter extends SimpleCursorAdapter implements ICursorAdapter {

	public HoneyCombCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
