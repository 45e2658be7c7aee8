/*
 * Runs deferred work on whatever thread posts it, with kind choosing how the three untyped slots
 * first, second and third are cast and used. Kind 0 finishes an OCR call by answering a
 * ChannelReply. Kinds 1 and 2 forward WebViewClient events over a message channel. Kind 3 extracts
 * metadata through an external parser. Any other kind completes a view transition for an animation
 * operation. Because the slots are Object, the caller must pass values of the types the chosen
 * kind casts to, or run throws ClassCastException.
 */
package app.bridge;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import animation.AnimationOperation;
import animation.OperationController;

import callbacks.ReplyCallback;

import channels.MessageChannel;

import java.io.InputStream;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

import registrar.ApiRegistrar;

import replies.ChannelReply;

import webview.ChannelError;
import webview.ClientApi;
import webview.ProxyWebClient;
import webview.ReplyAdapter;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void run() {
        // recognized starts empty, so a null OCR text still produces a successful, empty reply.
        String recognized = "";
        switch (this.kind) {
            case 0:
                Object errorText = ((Ref.ObjectRef) first).element;
                // An error takes precedence: when error text is present, the OCR text is ignored.
                if (errorText != null) {
                    ((ChannelReply) third).error("ocr", (String) errorText, null);
                    break;
                } else {
                    ChannelReply ocrReply = (ChannelReply) third;
                    Object text = ((Ref.ObjectRef) second).element;
                    if (text != null) {
                        recognized = (String) text;
                    }
                    ocrReply.success(recognized);
                    break;
                }
            case 1:
                ProxyWebClient client = (ProxyWebClient) first;
                WebView webView = (WebView) second;
                ClientCertRequest clientCertRequest = (ClientCertRequest) third;
                ClientApi api = client.api;
                // The ReplyCallback is wrapped in the ReplyAdapter passed to send. A message is
                // sent only when the client is registered in the instance manager.
                ReplyCallback callback = new ReplyCallback(3);
                ApiRegistrar registrar = api.registrar;
                if (!registrar.instanceManager.containsInstance(client)) {
                    new ChannelError("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    // The arguments go as the list client, webView, clientCertRequest, encoded
                    // with the registrar's codec, on the onReceivedClientCertRequest channel.
                    new MessageChannel(registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest", registrar.codec(), null).send(CollectionsKt.listOf(client, webView, clientCertRequest), new ReplyAdapter(callback, 18));
                }
                break;
            case 2:
                ProxyWebClient loadingClient = (ProxyWebClient) first;
                WebView loadingWebView = (WebView) second;
                WebResourceRequest webResourceRequest = (WebResourceRequest) third;
                ClientApi loadingApi = loadingClient.api;
                ReplyCallback loadingCallback = new ReplyCallback(3);
                ApiRegistrar loadingRegistrar = loadingApi.registrar;
                // This is the same check and send as kind 1, but for the requestLoading event,
                // with the WebResourceRequest as the third argument.
                if (!loadingRegistrar.instanceManager.containsInstance(loadingClient)) {
                    new ChannelError("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
                } else {
                    new MessageChannel(loadingRegistrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", loadingRegistrar.codec(), null).send(CollectionsKt.listOf(loadingClient, loadingWebView, webResourceRequest), new ReplyAdapter(loadingCallback, 19));
                }
                break;
            case 3:
                // first is the parser, second the input stream and third the Metadata object to be
                // filled.
                ExternalParser.extractMetadata((ExternalParser) first, (InputStream) second, (Metadata) third);
                break;
            default:
                ViewGroup viewGroup = (ViewGroup) first;
                View view = (View) second;
                AnimationOperation operation = (AnimationOperation) third;
                // The view transition is ended before the operation is finished through its
                // effect's controller.
                viewGroup.endViewTransition(view);
                ((OperationController) operation.effect.controller).finish(operation);
                break;
        }
    }

    /**
     * OCR constructor. The parameter order is error, reply, result, while run() reads error from
     * first, result from second and reply from third.
     */
    public DeferredCallback(Ref.ObjectRef error, ChannelReply reply, Ref.ObjectRef result) {
        this.kind = 0;
        this.first = error;
        this.third = reply;
        this.second = result;
    }

    /**
     * Generic constructor. first, second and third are stored as they are, whatever they hold.
     */
    public DeferredCallback(Object first, Object second, Object third, int kind) {
        // Values 0 to 3 select the matching branches of run, and any other value selects the
        // view-transition branch.
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
