/*
 * Lets tests talk to MainActivity over the engine's binary messenger. call sends a ChannelCall and
 * runs the main looper until the reply envelope arrives. pick completes a waiting document-picker
 * request. Reply reads the envelope list, which has one element on success and three, led by code
 * and message, on error.
 */
package ru.melridex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.List;
import java.util.Map;

import messaging.ChannelCall;
import messaging.MessageSender;

/** The Dart side of a run: sends calls through the engine's messenger as the Dart UI does. */
final class DartSide {
    final MainActivity activity;
    final MessageSender messenger;

    /** One call's answer: the reply envelope once it has arrived. */
    static final class Reply {
        boolean arrived;
        /**
         * Null when the channel answered not implemented.
         */
        Object envelope;

        Object value() {
            // Only meaningful once the reply has arrived with a non-null envelope. On an error
            // list it returns the code.
            return ((List<?>) envelope).get(0);
        }

        String errorCode() {
            List<?> list = (List<?>) envelope;
            // A success list has one element and an error list three, so the size tells them
            // apart.
            return list.size() == 3 ? (String) list.get(0) : null;
        }

        String errorMessage() {
            return (String) ((List<?>) envelope).get(1);
        }
    }

    DartSide(MainActivity activity) {
        this.activity = activity;
        this.messenger = activity.engine.dartExecutor.binaryMessenger;
    }

    // Waits for the answer, running the UI thread, until it arrives or this call opens a file picker.
    Reply call(String channel, String method, Map<String, Object> args) {
        // pendingResult is remembered because a change to it shows that this call opened a picker
        // and will not answer yet.
        Object openPick = activity.pendingResult;
        Reply reply = new Reply();
        messenger.send(channel, new ChannelCall(method, args), envelope -> {
            reply.arrived = true;
            reply.envelope = envelope;
        });
        // The 60,000 ms deadline keeps a call that never answers from hanging the run. In that
        // case the reply is returned with arrived still false.
        long end = System.currentTimeMillis() + 60_000;
        while (!reply.arrived && activity.pendingResult == openPick && System.currentTimeMillis() < end) {
            // idle runs all queued main-looper tasks, which is where the answers are posted. The
            // short sleep gives background work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    // Answers the open file picker as the system picker would: with the URI, or cancelled when null.
    void pick(Uri uri) {
        // getNextStartedActivityForResult also removes the picker from the started list, so each
        // picker is answered only once.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    /** The documents the picker offers: content://documents/PATH is that file, with its name. */
    public static final class Documents extends ContentProvider {
        static Uri of(File file) {
            return Uri.parse("content://documents" + file.getAbsolutePath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            // Only the display-name column is offered, whatever the projection asks for.
            cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A folder has no stream to open.
            File file = new File(uri.getPath());
            return file.isDirectory() ? null : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
