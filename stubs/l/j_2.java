package l;

import messaging.MessageSender;

/** Stand-in for the Flutter engine's Dart executor; n is its messenger. */
public final class j_2 {
    public final MessageSender n = new MessageSender();
}
