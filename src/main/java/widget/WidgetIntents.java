/*
 * Builds the PendingIntent that a tap on the widget fires, which starts the main activity or
 * brings it forward.
 */
package widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.melridex.assistant.MainActivity;

/**
 * Intents that the home-screen widget fires.
 */
public final class WidgetIntents {
    private WidgetIntents() {
    }

    // Opens the app; the PendingIntent is immutable, as API 31 requires.
    public static PendingIntent openApp(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP drops the activities
        // above an existing instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
