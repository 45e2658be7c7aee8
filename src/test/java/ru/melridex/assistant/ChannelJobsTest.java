/*
 * Drives MainActivity's backup, OCR and update channels the way the Dart UI does, through
 * DartSide, and checks the replies and the intents that the activity starts. A call that opens the
 * document picker returns before it is answered. The test then answers the picker with a Documents
 * URI, a plain file URI or a cancel, and only after that reads the reply. Each test gets a fresh
 * activity from launch.
 */
package ru.melridex.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    MainActivity activity;
    DartSide dart;

    @Before
    public void launch() {
        Robolectric.setupContentProvider(DartSide.Documents.class, "documents");
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        dart = new DartSide(activity);
    }

    File file(String name, String text) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count throws on the missing value:
        // args("a") reads index 1, which does not exist.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void pickBackupFileAnswersTheChosenFilesBytes() throws Exception {
        DartSide.Reply reply = dart.call("monolith/backup", "pickBackupFile", null);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // The reply arrives only after pick answers, and its value is the whole file content as a
        // byte array.
        dart.pick(DartSide.Documents.of(file("backup.bin", "backup")));
        assertArrayEquals("backup".getBytes(), (byte[]) reply.value());
    }

    @Test
    public void pickImportFileAnswersDisplayNameOrDefault() throws Exception {
        DartSide.Reply reply = dart.call("monolith/backup", "pickImportFile", null);
        dart.pick(DartSide.Documents.of(file("notes.json", "{}")));
        // The name comes from the provider's _display_name column.
        assertEquals("notes.json", ((Map<?, ?>) reply.value()).get("name"));
        assertArrayEquals("{}".getBytes(), (byte[]) ((Map<?, ?>) reply.value()).get("bytes"));
        // A file URI has no provider to name it.
        reply = dart.call("monolith/backup", "pickImportFile", null);
        dart.pick(Uri.fromFile(file("x.txt", "x")));
        assertEquals("файл", ((Map<?, ?>) reply.value()).get("name"));
    }

    @Test
    public void pickErrorPaths() throws Exception {
        // A second picker call made while the first is still waiting is refused with "busy". The
        // first call keeps its place, and the cancel then answers it with success and a null
        // value.
        DartSide.Reply first = dart.call("monolith/backup", "pickBackupFile", null);
        assertEquals("busy", dart.call("monolith/backup", "pickImportFile", null).errorCode());
        dart.pick(null);
        assertTrue(first.arrived);
        assertNull(first.value());

        DartSide.Reply reply = dart.call("monolith/backup", "pickBackupFile", null);
        // A directory makes openFile return null, which the activity reports as "open". The
        // missing file below makes open throw, which is reported as "read".
        dart.pick(DartSide.Documents.of(activity.getCacheDir()));
        assertEquals("open", reply.errorCode());

        reply = dart.call("monolith/backup", "pickBackupFile", null);
        dart.pick(DartSide.Documents.of(new File(activity.getCacheDir(), "gone")));
        assertEquals("read", reply.errorCode());

        // A sparse 3 GiB file, as a long video would be, is answered "big" and not buffered whole.
        File video = new File(activity.getCacheDir(), "video.mp4");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            // 3L << 30 is 3 × 2^30 = 3,221,225,472 bytes. setLength grows the file without writing
            // data, so the test stays fast.
            f.setLength(3L << 30);
        }
        reply = dart.call("monolith/backup", "pickBackupFile", null);
        dart.pick(DartSide.Documents.of(video));
        assertEquals("big", reply.errorCode());

        // A method the channel does not know is answered as not implemented, which arrives as a
        // null envelope.
        assertNull(dart.call("monolith/backup", "restore", null).envelope);
    }

    String recognize(Map<String, Object> args) {
        DartSide.Reply reply = dart.call("monolith/ocr", "recognize", args);
        // Folds an error into "code: message", so each case can be compared as a single string.
        return reply.errorCode() != null ? reply.errorCode() + ": " + reply.errorMessage() : (String) reply.value();
    }

    @Test
    public void recognizeReadsTheImageWithRussianByDefault() throws Exception {
        File dataParent = Files.createTempDirectory("ocr").toFile();
        // The data folder holds only the Russian trained data, linked from the system install, so
        // any other language fails to initialise.
        new File(dataParent, "tessdata").mkdir();
        Files.createSymbolicLink(new File(dataParent, "tessdata/rus.traineddata").toPath(),
                Paths.get("/usr/share/tesseract-ocr/5/tessdata/rus.traineddata"));
        // A white 700 by 120 image with black text at size 56 gives the recognizer clean input.
        BufferedImage image = new BufferedImage(700, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 56));
        g.drawString("ПРИВЕТ МИР", 30, 85);
        File png = new File(activity.getCacheDir(), "scan.png");
        ImageIO.write(image, "png", png);

        // Without "lang" the Russian data is used, so the Cyrillic text comes back. trim drops the
        // trailing newline.
        String text = recognize(args("imagePath", png.getPath(), "dataParent", dataParent.getPath()));
        assertEquals("ПРИВЕТ МИР", text.trim());
        // Asking for "eng" fails at init, because only the Russian file is in the data folder.
        assertTrue(recognize(args("imagePath", png.getPath(), "dataParent", dataParent.getPath(), "lang", "eng"))
                .startsWith("ocr: Tesseract init failed"));
        // A missing dataParent is reported as an argument error with code "args".
        assertTrue(recognize(args("imagePath", png.getPath())).startsWith("args: "));
        assertNull(dart.call("monolith/ocr", "scan", null).envelope);
    }

    @Test
    public void installApkAsksForUnknownSourcesThenStartsTheInstaller() throws Exception {
        File apk = file("update.apk", "apk");
        // Until the package manager allows installs from this app, the call answers
        // "needs_unknown_sources" as a success value and opens that app's settings screen.
        assertEquals("needs_unknown_sources", dart.call("monolith/update", "installApk", args("path", apk.getPath())).value());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:ru.melridex.assistant", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", dart.call("monolith/update", "installApk", args("path", apk.getPath())).value());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is served through a content URI of the app's own provider, with read permission
        // granted to the installer.
        assertEquals("content://ru.melridex.assistant.updates/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The provider's paths are read once per process, so the error paths run in this test.
        File outside = Files.createTempFile("outside", ".apk").toFile();
        // The three failures are a missing path, a file that does not exist and a file outside the
        // provider's folders. All three answer "update".
        for (Map<String, Object> args : new Map[]{args(), args("path", "/no/such.apk"), args("path", outside.getPath())}) {
            assertEquals("update", dart.call("monolith/update", "installApk", args).errorCode());
        }
        assertNull(dart.call("monolith/update", "uninstall", null).envelope);
    }
}
