package io.flutter.embedding.engine.dart;

import messaging.MessageSender;

/** Stand-in for the Flutter engine's Dart executor. */
public final class DartExecutor {
    public final MessageSender binaryMessenger = new MessageSender();
}
