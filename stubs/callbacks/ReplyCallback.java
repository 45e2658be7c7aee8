package callbacks;

import android.util.Log;

import webview.ChannelError;

/** Stand-in for the web view plugin's result callback: logs a failed call, ignores success. */
public final class ReplyCallback {
    public final int kind;

    public ReplyCallback(int kind) {
        this.kind = kind;
    }

    public void invoke(ChannelError error) {
        if (error != null) {
            Log.w("WebViewClient", error.code + ": " + error.getMessage());
        }
    }
}
