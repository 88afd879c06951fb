/*
 * Behaves like the parent saver but calls apply, which updates memory at once and writes to disk
 * asynchronously; the annotation marks it for API level 9.
 */
package dk.alririo.platforms.bmp.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

@TargetApi(9)
public class GingerbreadPreferencesSaver extends FroyoPreferencesSaver {

	public GingerbreadPreferencesSaver(Context context) {
		super(context);
	}

	@Override
	public void savePreferences(SharedPreferences.Editor editor, boolean backup) {
		editor.apply();
		editor.clear();
		if (backup) {
			backupManager.dataChanged();
		}

	}
}
