package webview;

import registrar.ApiRegistrar;

/** Stand-in for the web view plugin's WebViewClient proxy API. */
public final class ClientApi {
    public final ApiRegistrar registrar;

    public ClientApi(ApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
