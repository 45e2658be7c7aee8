package messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the Flutter engine's binary messenger: an in-process router shared by the app and
 * the Dart side of a run. A message sent on a channel goes to the handler set on that channel;
 * until one is set it waits, as the engine's channel buffers hold it, and is handed over then.
 */
public final class MessageSender {
    public interface Handler {
        void onMessage(Object message, Consumer<Object> reply);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, List<Object[]>> waiting = new HashMap<>();

    public void setHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
        List<Object[]> held = waiting.remove(channel);
        if (held != null) {
            for (Object[] message : held) {
                send(channel, message[0], (Consumer<Object>) message[1]);
            }
        }
    }

    // reply may be null when the sender expects no answer.
    public void send(String channel, Object message, Consumer<Object> reply) {
        Handler handler = handlers.get(channel);
        if (handler == null) {
            waiting.computeIfAbsent(channel, k -> new ArrayList<>()).add(new Object[]{message, reply});
            return;
        }
        handler.onMessage(message, reply != null ? reply : answer -> { });
    }
}
