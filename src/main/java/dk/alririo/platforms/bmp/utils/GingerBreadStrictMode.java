package dk.alririo.platforms.bmp.utils;

import android.annotation.TargetApi;
import android.os.StrictMode;

/**
 * Logs every thread and VM policy violation that Gingerbread can detect.
 */
@TargetApi(9)
public class GingerBreadStrictMode implements IStrictMode {

	@Override
	public void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}
}
