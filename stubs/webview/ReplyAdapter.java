package webview;

import java.util.List;
import java.util.function.Consumer;

import callbacks.ReplyCallback;

/**
 * Stand-in for the web view plugin's reply handler: turns the Dart side's reply into a result for
 * the callback, null for success or a ChannelError.
 */
public final class ReplyAdapter implements Consumer<Object> {
    public final ReplyCallback callback;
    public final int kind;

    public ReplyAdapter(ReplyCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void accept(Object reply) {
        if (!(reply instanceof List)) {
            callback.invoke(new ChannelError("channel-error", "Unable to establish connection on channel.", ""));
            return;
        }
        List<?> list = (List<?>) reply;
        callback.invoke(list.size() > 1
                ? new ChannelError((String) list.get(0), (String) list.get(1), list.get(2))
                : null);
    }
}
