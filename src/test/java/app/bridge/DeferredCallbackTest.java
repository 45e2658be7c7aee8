/*
 * Checks under Robolectric what DeferredCallback.run does for each kind. Kinds 1 and 2 forward a
 * WebView client event over a named message channel, kind 3 feeds process output to a parser's
 * metadata patterns, and kind 4 completes a view removal and its animation operation. The three
 * constructor objects mean different things for each kind, and the kind number alone picks the
 * action.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import animation.AnimationOperation;
import animation.OperationController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import messaging.MessageSender;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import registrar.ApiRegistrar;

import webview.ClientApi;
import webview.InstanceRegistry;
import webview.ProxyWebClient;

@RunWith(RobolectricTestRunner.class)
public class DeferredCallbackTest {

    // Runs kind 1 or 2 for a registered and an unregistered client; the Dart side answers with an error.
    static void forwardsOnlyRegisteredClients(int kind, String channel) {
        ApiRegistrar registrar = new ApiRegistrar(new MessageSender(), new InstanceRegistry());
        List<Object> sent = new ArrayList<>();
        registrar.messenger.setHandler(channel, (message, reply) -> {
            sent.add(message);
            reply.accept(Arrays.asList("dart-error", "not handled", null));
        });
        ProxyWebClient client = new ProxyWebClient(new ClientApi(registrar));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The instance manager does not know the client yet, so nothing may reach the channel.
        new DeferredCallback(client, webView, null, kind).run();
        assertTrue(sent.isEmpty());

        registrar.instanceManager.addHostCreatedInstance(client);
        new DeferredCallback(client, webView, null, kind).run();
        // The forwarded message holds the client, the view and a null third element.
        assertEquals(List.of(Arrays.asList(client, webView, null)), sent);
        // The error reply is logged as its code and message joined by ": ".
        assertEquals("dart-error: not handled", ShadowLog.getLogsForTag("WebViewClient").get(0).msg);
    }

    @Test
    public void kind1ForwardsClientCertRequest() {
        forwardsOnlyRegisteredClients(1, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest");
    }

    @Test
    public void kind2ForwardsRequestLoading() {
        forwardsOnlyRegisteredClients(2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading");
    }

    @Test
    public void kind3HandsParserOutputToMetadata() {
        ExternalParser parser = new ExternalParser();
        // Group 1 of the pattern is the value stored under "duration". The sample output below
        // yields 00:01:02.50.
        parser.setMetadataExtractionPatterns(Map.of(Pattern.compile("Duration: ([0-9:.]+)"), "duration"));
        Metadata metadata = new Metadata();
        byte[] output = "Input #0\n  Duration: 00:01:02.50, start: 0\n".getBytes(StandardCharsets.UTF_8);
        new DeferredCallback(parser, new ByteArrayInputStream(output), metadata, 3).run();
        assertArrayEquals(new String[]{"00:01:02.50"}, metadata.getValues("duration"));
    }

    @Test
    public void kind4EndsTheTransitionAndFinishesTheOperation() {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        View view = new View(RuntimeEnvironment.getApplication());
        group.addView(view);
        // startViewTransition keeps the view attached after removeView, so its parent stays group
        // until kind 4 ends the transition.
        group.startViewTransition(view);
        group.removeView(view);
        OperationController controller = new OperationController();
        AnimationOperation operation = new AnimationOperation(controller);
        // The operation is placed in the running list so the test can see kind 4 remove it once it
        // finishes.
        controller.running.add(operation);
        assertEquals(group, view.getParent());
        new DeferredCallback(group, view, operation, 4).run();
        assertNull(view.getParent());
        assertTrue(controller.running.isEmpty());
    }
}
