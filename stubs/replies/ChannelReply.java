package replies;

/** Stand-in for the Flutter engine's method result: each call is answered once, one of three ways. */
public interface ChannelReply {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
