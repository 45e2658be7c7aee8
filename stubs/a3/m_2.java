package a3;

import android.util.Log;

/** Stand-in for the logging helper: logs a message and returns. */
public final class m_2 {
    private m_2() {
    }

    public static void f(String message) {
        Log.w("monolith", message);
    }
}
