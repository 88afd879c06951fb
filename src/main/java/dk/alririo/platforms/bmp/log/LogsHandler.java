package dk.alririo.platforms.bmp.log;

import android.util.Log;

import dk.alririo.platforms.bmp.BmpConstants;

import org.acra.ACRA;

/**
 * Pack all the logging handling tools in one class,
 * avoiding write multiple logging calls disabled by
 * the debugging mode
 */
public class LogsHandler {
    /**
     * Logs error
     * @param e exception to report
     */
    public static void logException(Exception e){
        // The stack trace always prints, but ACRA gets the exception only outside debug mode.
        e.printStackTrace();
        if (!BmpConstants.DEBUG_MODE) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Logs exception and sends it to ACRA when requested
     * @param e exception to report
     * @param sendAcra determine whether ACRA handler should be called
     *                 when not in debugging mode
     */
    public static void logException(Exception e, boolean sendAcra) {
        e.printStackTrace();
        // Both conditions must hold: debug mode suppresses ACRA even when sendAcra is true.
        if (!BmpConstants.DEBUG_MODE && sendAcra) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Logs error message
     * @param message error message
     */
    public static void logErrorMessage(String message) {
        Log.e("BMP", message);
    }

    /**
     * Logs error message
     * @param tag tag  to use
     * @param message error message
     */
    public static void logErrorMessage(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs error message
     * @param tag tag  to use
     * @param message error message
     * @param sendAcra determine whether ACRA handler should be called
     *                 when not in debugging mode
     */
    public static void logErrorMessage(String tag, String message, boolean sendAcra) {
        logErrorMessage(tag, message);
        if (!BmpConstants.DEBUG_MODE && sendAcra) {
            // The Throwable is created here, so its stack trace starts in this method, with the
            // caller one frame below.
            ACRA.getErrorReporter().handleSilentException(new Throwable(message));
        }
    }

    /**
     * Logs integer values specifying a tag and a log message
     * @param tag tag
     * @param message log message
     * @param value value to log
     */
    public static void logValue(String tag, String message, int value) {
        // Logged at error level as "message: value", for example "count: 3".
        Log.e(tag, message + ": " + value);
    }
}
