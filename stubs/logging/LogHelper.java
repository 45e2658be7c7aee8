package logging;

import android.util.Log;

/** Stand-in for the logging helper: logs a message and returns. */
public final class LogHelper {
    private LogHelper() {
    }

    public static void warn(String message) {
        Log.w("monolith", message);
    }
}
