package deeplink;

import c5.p_2;

/**
 * Hands a deep link to the Dart side: invokes "onDeeplink" with the link on the deep-link channel.
 */
public final class DeliverDeeplink implements Runnable {
    public final p_2 channel;
    public final String link;
    public final int kind;

    public DeliverDeeplink(p_2 channel, String link, int kind) {
        this.channel = channel;
        this.link = link;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.channel.a("onDeeplink", this.link);
    }
}
