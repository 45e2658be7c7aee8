package ru.melridex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;

import messaging.ChannelCall;
import messaging.MessageSender;

/** The Dart side of a run: sends calls through the engine's messenger as the Dart UI does. */
final class DartSide {
    final MainActivity activity;
    final MessageSender messenger;

    /** One call's answer: the reply envelope once it has arrived. */
    static final class Reply {
        boolean arrived;
        Object envelope;

        Object value() {
            return ((List<?>) envelope).get(0);
        }

        String errorCode() {
            List<?> list = (List<?>) envelope;
            return list.size() == 3 ? (String) list.get(0) : null;
        }

        String errorMessage() {
            return (String) ((List<?>) envelope).get(1);
        }
    }

    DartSide(MainActivity activity) {
        this.activity = activity;
        this.messenger = activity.engine.c.n;
    }

    // Waits for the answer, running the UI thread, until it arrives or a file picker is open.
    Reply call(String channel, String method, Map<String, Object> args) {
        Reply reply = new Reply();
        messenger.send(channel, new ChannelCall(method, args), envelope -> {
            reply.arrived = true;
            reply.envelope = envelope;
        });
        long end = System.currentTimeMillis() + 60_000;
        while (!reply.arrived && activity.pendingResult == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }
}
