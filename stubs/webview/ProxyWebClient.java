package webview;

import android.webkit.WebViewClient;

/** Stand-in for the web view plugin's WebViewClient proxy; api is the proxy API it reports to. */
public class ProxyWebClient extends WebViewClient {
    public final ClientApi api;

    public ProxyWebClient(ClientApi api) {
        this.api = api;
    }
}
