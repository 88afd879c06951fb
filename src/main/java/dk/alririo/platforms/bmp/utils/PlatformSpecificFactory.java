package dk.alririo.platforms.bmp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.PowerManager;

import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.adapters.HoneyCombCursorAdapter;
import dk.alririo.platforms.bmp.adapters.ICursorAdapter;
import dk.alririo.platforms.bmp.adapters.LegacyCursorAdapter;
import dk.alririo.platforms.bmp.threads.GetLocationThread;
import dk.alririo.platforms.bmp.threads.GingerBreadGetLocationThread;
import dk.alririo.platforms.bmp.threads.LegacyGetLocationThread;

/**
 * @file PlatformSpecificFactory.java
 * <p/>
 * This class's methods return platform specific code items based on the current
 * platform version.
 */
public class PlatformSpecificFactory {

    /**
     * Created lazily by getInstance. The factory holds no state, so each method only reads the
     * BmpConstants flags.
     */
    private static PlatformSpecificFactory instance;

    /**
     * Returns the {@link IStrictMode} object based on the current platform version.
     *
     * @return
     */
    public IStrictMode getSystemStrictMode() {
        // Stays null when neither the Gingerbread nor the Honeycomb flag is set, so callers must
        // check the result before use.
        IStrictMode strictMode = null;

        // The flags are tested in order and the first true one decides the implementation.
        if (BmpConstants.SUPPORTS_GINGERBREAD) {
            strictMode = new GingerBreadStrictMode();
        } else if (BmpConstants.SUPPORTS_HONEYCOMB) {
            strictMode = new HoneyCombStrictMode();
        }
        return strictMode;
    }

    /**
     * Returns the {@link AbstractPreferencesSaver} object based on the current platform version.
     *
     * @return
     */
    public AbstractPreferencesSaver getPreferencesSaver(Context context) {
        AbstractPreferencesSaver preferencesSaver;
        // Checks the newest flag first (Gingerbread, then Froyo) and falls back to the standard
        // saver, so a saver is always returned.
        if (BmpConstants.SUPPORTS_GINGERBREAD) {
            preferencesSaver = new GingerbreadPreferencesSaver(context);
        } else if (BmpConstants.SUPPORTS_FROYO) {
            preferencesSaver = new FroyoPreferencesSaver(context);
        } else {
            preferencesSaver = new StandardPreferencesSaver(context);
        }
        return preferencesSaver;
    }

    /**
     * Returns {@link ICursorAdapter} platform specific implementation
     *
     * @param context
     * @param layout
     * @param c
     * @param from
     * @param to
     * @param flags
     * @return {@link ICursorAdapter}
     */
    @SuppressLint("NewApi")
    public ICursorAdapter getSimpleCursorAdapter(Context context, int layout,
                                                 Cursor c, String[] from, int[] to, int flags) {
        // Lint's NewApi check is suppressed because the Honeycomb adapter is built only when
        // SUPPORTS_HONEYCOMB is set.
        return (BmpConstants.SUPPORTS_HONEYCOMB) ?
                new HoneyCombCursorAdapter(context, layout, c, from, to, flags) :
                new LegacyCursorAdapter(context, layout, c, from, to, flags);
    }

    /**
     * Returns platform specific implementation
     *
     * @param wakeLock
     * @param locationManager
     * @param criteriaAccuracy
     * @param lastLocMinDistance
     * @param lastLocMinTime
     * @param listener
     * @return {@link GetLocationThread}
     */
    public GetLocationThread getLocationUpdaterThread(PowerManager.WakeLock wakeLock, LocationManager locationManager, int criteriaAccuracy, int lastLocMinDistance, long lastLocMinTime, GetLocationThread.ThreadLocationsListener listener) {
        // All six arguments pass through unchanged to either thread class; only the chosen class
        // depends on the platform flag.
        return (BmpConstants.SUPPORTS_GINGERBREAD) ?
                new GingerBreadGetLocationThread(wakeLock, locationManager,
                        criteriaAccuracy, lastLocMinDistance, lastLocMinTime,
                        listener) : new LegacyGetLocationThread(wakeLock,
                locationManager, criteriaAccuracy, lastLocMinDistance,
                lastLocMinTime, listener);
    }

    /**
     * singleton getter
     *
     * @return
     */
    public static PlatformSpecificFactory getInstance() {
        if (instance == null) {
            instance = new PlatformSpecificFactory();
        }
        return instance;
    }
}
