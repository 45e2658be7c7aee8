package x1;

import java.io.Closeable;

/** Stand-in for the Kotlin runtime's closeFinally: closes after a failure, keeping a close error as suppressed. */
public final class h_2 {
    private h_2() {
    }

    public static void a(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
