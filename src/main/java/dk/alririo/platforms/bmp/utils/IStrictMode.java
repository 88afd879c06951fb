/*
 * Declares a single enableStrictMode call, marked for API level 11.
 */
package dk.alririo.platforms.bmp.utils;

import android.annotation.TargetApi;

@SuppressWarnings("unused")
public interface IStrictMode {

	@TargetApi(11)
	public void enableStrictMode();
}
