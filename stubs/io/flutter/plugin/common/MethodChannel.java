package io.flutter.plugin.common;

import java.util.Arrays;

import messaging.CallHandler;
import messaging.ChannelCall;
import messaging.MessageSender;

import replies.ChannelReply;

/**
 * Stand-in for the Flutter engine's method channel. Replies go back as the engine's envelope:
 * success as [value], error as [code, message, details], notImplemented as null.
 */
public final class MethodChannel {
    public final MessageSender messenger;
    public final String name;

    public MethodChannel(MessageSender messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    // Sets the handler that answers calls on this channel.
    public final void setMethodCallHandler(CallHandler handler) {
        // A null handler is still wrapped here and fails when a call arrives, whereas Flutter's
        // setMethodCallHandler(null) removes the handler.
        messenger.setHandler(name, (message, reply) -> handler.onMethodCall((ChannelCall) message, new ChannelReply() {
            @Override
            public void success(Object value) {
                reply.accept(Arrays.asList(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.accept(Arrays.asList(code, message, details));
            }

            @Override
            public void notImplemented() {
                reply.accept(null);
            }
        }));
    }

    // Invokes a method on the Dart side without waiting for its answer.
    public final void invokeMethod(String method, Object arguments) {
        messenger.send(name, new ChannelCall(method, arguments), null);
    }
}
