/*
 * Base for strategies that persist a SharedPreferences editor and may request a backup; subclasses
 * decide how, using the stored context.
 */
package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbstractPreferencesSaver {

	protected Context	context;

	public AbstractPreferencesSaver(Context context) {
		this.context = context;
	}

	public abstract void savePreferences(SharedPreferences.Editor editor, boolean backup);
}
