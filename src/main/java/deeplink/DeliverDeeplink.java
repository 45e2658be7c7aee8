/*
 * When run, pushes one deep link to the Dart side by calling "onDeeplink" on the stored channel,
 * with the link string as the only argument.
 */
package deeplink;

import io.flutter.plugin.common.MethodChannel;

/**
 * Hands a deep link to the Dart side: invokes "onDeeplink" with the link on the deep-link channel.
 */
public final class DeliverDeeplink implements Runnable {
    public final MethodChannel channel;
    public final String link;
    public final int kind;

    public DeliverDeeplink(MethodChannel channel, String link, int kind) {
        this.channel = channel;
        this.link = link;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.channel.invokeMethod("onDeeplink", this.link);
    }
}
