package messaging;

import replies.ChannelReply;

/** Stand-in for the Flutter engine's method call handler. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, ChannelReply result);
}
