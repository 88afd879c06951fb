/*
 * Checks that SecurePreferences returns a stored value through a second getInstance call on the
 * same file. It also scans every raw entry of the "encrypted_prefs" SharedPreferences file to
 * check that neither the key name nor the value appears there as plain text. A plain Application
 * is used, so the app's own application start-up does not run.
 */
package dk.alririo.platforms.bmp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurePreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsAValueAcrossInstancesWithoutStoringItInPlainText() {
        SecurePreferences.getInstance(context, "encrypted_prefs", true).put("user_password", "s3cret-pw");

        assertEquals("s3cret-pw", SecurePreferences.getInstance(context, "encrypted_prefs", true).getString("user_password"));
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("encrypted_prefs", Context.MODE_PRIVATE).getAll().entrySet()) {
            assertFalse(entry.getKey(), entry.getKey().contains("user_password"));
            assertFalse(entry.getKey(), String.valueOf(entry.getValue()).contains("s3cret-pw"));
        }
    }
}
