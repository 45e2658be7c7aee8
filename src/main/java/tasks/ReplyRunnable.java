/*
 * Carries a finished channel result to the thread that runs it, then answers the stored reply as
 * an error or a success depending on kind.
 */
package tasks;

import java.io.Serializable;

import replies.ChannelReply;

/**
 * Answers a channel call on the UI thread. kind 12 answers success with the value; kind 10 answers
 * error "keystore" with the text of the exception held in value.
 */
public final class ReplyRunnable implements Runnable {
    public final ChannelReply reply;
    public final Serializable value;
    public final int kind;

    public ReplyRunnable(ChannelReply reply, Serializable value, int kind) {
        this.reply = reply;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only kind 10 takes the error branch, so any other kind is answered as success. In this
        // branch value must be non-null, because toString is called on it.
        if (this.kind == 10) {
            this.reply.error("keystore", this.value.toString(), null);
        } else {
            this.reply.success(this.value);
        }
    }
}
