/*
 * Saves preferences with a synchronous commit and then clears the editor's pending edits. When
 * backup is requested, it tells the BackupManager that data changed.
 */
package dk.alririo.platforms.bmp.utils;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("NewApi")
public class FroyoPreferencesSaver extends AbstractPreferencesSaver {

	public BackupManager	backupManager;

	public FroyoPreferencesSaver(Context context) {
		super(context);
		backupManager = new BackupManager(context);
	}

	@Override
	public void savePreferences(SharedPreferences.Editor editor, boolean backup) {
		editor.commit();
		editor.clear();
		if (backup) {
			backupManager.dataChanged();
		}

	}
}
