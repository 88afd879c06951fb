package dk.alririo.platforms.bmp.utils;

import android.annotation.TargetApi;
import android.os.StrictMode;

/**
 * Like GingerBreadStrictMode, and from Honeycomb on also flashes the screen on a thread violation.
 */
@TargetApi(11)
public class HoneyCombStrictMode implements IStrictMode {

	@Override
	public void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog()
				.penaltyFlashScreen().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}
}
