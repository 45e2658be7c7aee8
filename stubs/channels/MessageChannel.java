package channels;

import java.util.function.Consumer;

import messaging.MessageSender;

/**
 * Stand-in for the Flutter engine's basic message channel. The in-process messenger carries
 * objects as they are, so the codec and the task queue are not needed.
 */
public final class MessageChannel {
    public final MessageSender messenger;
    public final String name;

    public MessageChannel(MessageSender messenger, String name, Object codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, Consumer<Object> reply) {
        messenger.send(name, message, reply);
    }
}
