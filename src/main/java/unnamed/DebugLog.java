package unnamed;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }
}
