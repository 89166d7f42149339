/*
 * Every line goes to android.util.Log under the single tag DriverApp, which is how tests find the
 * app's messages in the captured log.
 */
package logging;

import android.util.Log;

/** The app's log. Debug and info lines are written only while enabled; warnings and errors always. */
public final class DebugLog {

    /**
     * Public and mutable, and read on every call, so flipping it takes effect from the next debug
     * or info line.
     */
    public static boolean enabled = true;

    private static final String TAG = "DriverApp";

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    /**
     * String.valueOf turns null into "null" instead of failing.
     */
    public static void info(Object value) {
        info(String.valueOf(value));
    }

    public static void info(String message, Throwable throwable) {
        if (enabled) {
            Log.i(TAG, message, throwable);
        }
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
