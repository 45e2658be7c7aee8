/*
 * Reads the script line by line and prints a result for each line, keeping at most one call that
 * is waiting on the file picker. A pick line answers that waiting call and prints it. Replies are
 * printed by their form: a null envelope as notImplemented, a three-element list as an error, and
 * anything else as success.
 */
package ru.melridex.assistant;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import keystore.SoftwareKeyStore;

import messaging.ChannelCall;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the Dart side of a run, with Robolectric as the Android host. Launches MainActivity
 * (with -Dlink as its deep link), installs the keystore stand-in and runs each line of -Dcalls:
 * "CHANNEL METHOD [JSON arguments]" is sent through the engine's messenger, "pick PATH" or
 * "pick cancel" answers the open file picker, "link URI" hands the activity a new intent.
 * Prints each reply and each message that the app sends to the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        SoftwareKeyStore.install();
        Robolectric.setupContentProvider(DartSide.Documents.class, "documents");
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        DartSide dart = new DartSide(controller.get());
        // Messages the activity pushes to Dart, such as deep links, are printed instead of
        // answered.
        dart.messenger.setHandler("monolith/deeplink", (message, reply) -> System.out.println(
                "  to Dart: monolith/deeplink " + ((ChannelCall) message).method + " " + ((ChannelCall) message).arguments));
        DartSide.Reply picking = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 3 keeps the JSON argument whole even when it has spaces: monolith/ocr
            // recognize {"lang": "eng"} gives exactly three words.
            String[] words = line.trim().split(" ", 3);
            // Blank lines and one-word lines are skipped without any output.
            if (words.length < 2) {
                continue;
            }
            System.out.println("> " + line);
            if (words[0].equals("link")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
            } else if (words[0].equals("pick")) {
                if (picking == null) {
                    System.out.println("  no file picker is open");
                    continue;
                }
                // "pick cancel" answers with no URI, so the waiting call receives the cancelled
                // result.
                dart.pick(words[1].equals("cancel") ? null : DartSide.Documents.of(new File(words[1])));
                print(picking);
                picking = null;
            } else {
                DartSide.Reply reply = dart.call(words[0], words[1], words.length > 2 ? arguments(new JSONObject(words[2])) : null);
                // arrived is false when the call opened a picker or its wait ran out. The reply is
                // then kept until a pick line answers it.
                if (reply.arrived) {
                    print(reply);
                } else {
                    System.out.println("  file picker open");
                    picking = reply;
                }
            }
        }
    }

    static Map<String, Object> arguments(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null becomes a Java null instead of the JSONObject.NULL marker, so handlers see
            // an absent value as null.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }

    static void print(DartSide.Reply reply) {
        if (reply.envelope == null) {
            System.out.println("  notImplemented");
        } else if (reply.errorCode() != null) {
            System.out.println("  error " + reply.errorCode() + ": " + reply.errorMessage());
        } else {
            System.out.println("  success " + show(reply.value()));
        }
    }

    static String show(Object value) {
        if (value instanceof byte[]) {
            // Byte arrays are shown only by their length, so a 6-byte backup prints "6 bytes".
            return ((byte[]) value).length + " bytes";
        }
        if (value instanceof Map) {
            // Map values are shown recursively, so a byte array inside a map also prints as its
            // length.
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        return String.valueOf(value);
    }
}
