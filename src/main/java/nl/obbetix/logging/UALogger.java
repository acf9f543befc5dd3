package nl.obbetix.logging;

import android.util.Log;

/**
 * The app's one way to write to the Android log.
 */
public class UALogger {

    private UALogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, e.toString(), e);
    }

    public static void logException(String tag, Exception e, String message) {
        Log.e(tag, message, e);
    }
}
