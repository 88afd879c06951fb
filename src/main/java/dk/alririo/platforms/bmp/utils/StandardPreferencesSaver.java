package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @file StandardPreferencesSaver.java
 *
 *       class is extended from {@link AbstractPreferencesSaver} it indicates
 *       for Android versions older than Froyo
 *
 */
public class StandardPreferencesSaver extends AbstractPreferencesSaver {

	public StandardPreferencesSaver(Context context) {
		super(context);
	}

	@Override
	public void savePreferences(SharedPreferences.Editor prefsEditor, boolean isBackupEnabled) {
		// Commit comes first so the edits are written. clear() only marks this editor and takes
		// effect only if the same editor is committed again. isBackupEnabled is ignored here.
		prefsEditor.commit();
		prefsEditor.clear();
	}
}
