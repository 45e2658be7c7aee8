/*
 * Hosts the Flutter UI and answers its platform calls. configureFlutterEngine builds the method
 * channels and sends the launch URI to the deeplink channel, and onNewIntent sends later URIs the
 * same way. onActivityResult returns the bytes of a picked file. Static helpers open the package
 * installer and manage an EC P-256 identity key in the Android keystore. For that key,
 * ensureIdentityKey creates it once under a fixed alias, encapsulate and decapsulate run ECDH from
 * each side, and kemSelfTest joins them to check that both sides reach the same secret.
 */
package ru.melridex.assistant;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.bridge.ChannelCallHandler;

import deeplink.DeliverDeeplink;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.KeyAgreement;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import logging.LogHelper;

import messaging.ChannelCall;
import messaging.MessageSender;

import replies.ChannelReply;

public final class MainActivity extends FlutterFragmentActivity {
    /**
     * Reply waiting for the picker result. onActivityResult answers it once and sets it back to
     * null, so a second result with the same request code is ignored.
     */
    public ChannelReply pendingResult;
    /**
     * When true, the picker reply is a map of display name and bytes instead of the bare byte
     * array. It is reset together with pendingResult.
     */
    public boolean wantsFileName;
    public MethodChannel deeplinkChannel;
    /**
     * URI string not yet sent to Dart. It is kept only while deeplinkChannel is null and is
     * cleared once a DeliverDeeplink task is posted.
     */
    public String pendingDeeplink;
    public final int pickRequestCode = 42431;

    /**
     * Builds the spec for the identity key: alias monolith_identity_ec_v1, key-agreement purpose
     * only, curve secp256r1. With strongBox true it asks for a StrongBox-backed key.
     * ensureIdentityKey catches a failure of that request and calls this again with false.
     */
    public static KeyGenParameterSpec buildIdentityKeySpec(boolean strongBox) {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("monolith_identity_ec_v1", KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        if (strongBox) {
            builder.setIsStrongBoxBacked(true);
        }
        return builder.build();
    }

    // Encapsulates against the identity public key and checks that the keystore side derives the same secret.
    public static Map kemSelfTest() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException {
        // The agree-key purpose used by the identity key exists only from API 31. Older devices
        // therefore get a fixed map with agreeOk false, and the keystore is never touched.
        int api = Build.VERSION.SDK_INT;
        if (api < Build.VERSION_CODES.S) {
            return MapsKt.mapOf(new Pair("securityLevel", "unsupported_api"), new Pair("agreeOk", false),
                    new Pair("api", api), new Pair("curve", "P-256"));
        }
        ensureIdentityKey();
        final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        final Certificate cert = ks.getCertificate("monolith_identity_ec_v1");
        final String pubB64 = (cert != null) ? Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP) : null;
        // When the alias has no certificate, the test returns null rather than a map, so callers
        // must handle a null result.
        if (pubB64 == null) {
            LogHelper.warn("нет публичного ключа идентичности");
            return null;
        }
        // encapsulate derives a secret from a fresh ephemeral key and the identity public key.
        // decapsulate derives one from the identity private key and that ephemeral public key.
        // Under ECDH the two are equal, so agreeOk is true exactly when the two Base64 strings
        // match.
        Map encapsulated = encapsulate(pubB64);
        Object ephemeral = encapsulated.get("ephemeralPublicKey");
        boolean agreeOk = decapsulate((String) ephemeral).equals(encapsulated.get("sharedSecret"));
        String level = getSecurityLevel();
        Log.i("MonolithKEM", "kemSelfTest: level=" + level + " agreeOk=" + agreeOk + " api=" + api);
        return MapsKt.mapOf(new Pair("securityLevel", level), new Pair("agreeOk", agreeOk), new Pair("api", api),
                new Pair("curve", "P-256"));
    }

    /**
     * Reads KeyInfo through the keystore's KeyFactory. From API 31 the security-level constant
     * maps to a label; on earlier versions the only split is hardware versus software. Any failure
     * becomes "error:" plus the exception's simple name. For example, a missing alias leaves
     * privateKey null, getAlgorithm throws, and the result is "error:NullPointerException".
     */
    public static String getSecurityLevel() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey privateKey = (PrivateKey) ks.getKey("monolith_identity_ec_v1", null);
            KeyInfo info = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(privateKey, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                switch (info.getSecurityLevel()) {
                    case KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE:
                        return "secure_unknown";
                    case KeyProperties.SECURITY_LEVEL_SOFTWARE:
                        return "software";
                    case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
                        return "tee";
                    case KeyProperties.SECURITY_LEVEL_STRONGBOX:
                        return "strongbox";
                    default:
                        return "unknown";
                }
            } else if (info.isInsideSecureHardware()) {
                return "hardware";
            }
            return "software";
        } catch (Exception e) {
            return "error:".concat(e.getClass().getSimpleName());
        }
    }

    public static void handleInstallApk(MainActivity activity, ChannelCall call, ChannelReply result) {
        // Any other method name is answered with result.notImplemented() and nothing else runs.
        if (!call.method.equals("installApk")) {
            result.notImplemented();
            return;
        }
        try {
            // The argument is used as a plain file path. A missing argument and a missing file
            // both reach the catch below, which answers an "update" error carrying the message.
            String fileName = (String) call.argument("path");
            if (fileName == null) {
                throw new IllegalStateException("path обязателен");
            }
            File file = new File(fileName);
            if (!file.exists()) {
                throw new IllegalStateException("файл не найден: ".concat(fileName));
            }
            // From API 26 the app needs the user's permission to install packages. Without it,
            // this opens the settings screen for this app and answers "needs_unknown_sources" with
            // no install started, so the Dart side must call again after the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + activity.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(settingsIntent);
                result.success("needs_unknown_sources");
                return;
            }
            // The file is shared as a content URI under the authority made of the package name
            // plus ".updates". FileProvider throws if the file lies outside the paths configured
            // for that authority, and the catch reports this as an "update" error.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Grants the installer read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            result.success("installing");
        } catch (Exception e) {
            result.error("update", e.toString(), null);
        }
    }

    // ECDH of the identity private key with the given ephemeral public key.
    public static String decapsulate(String ephemeralPublicKey) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException {
        // The agreement runs in the AndroidKeyStore provider using the keystore key handle. Only
        // the derived secret comes back, encoded as Base64 without line wraps so it compares equal
        // with encapsulate's output.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        PrivateKey privateKey = (PrivateKey) ks.getKey("monolith_identity_ec_v1", null);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "AndroidKeyStore");
        agreement.init(privateKey);
        // The input must be an X.509 public key encoding in unwrapped Base64, the same form
        // encapsulate returns as ephemeralPublicKey. Any other input throws.
        PublicKey peerKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(ephemeralPublicKey, Base64.NO_WRAP)));
        agreement.doPhase(peerKey, true);
        return Base64.encodeToString(agreement.generateSecret(), Base64.NO_WRAP);
    }

    // Generates an ephemeral P-256 pair and derives a shared secret with the given public key.
    public static Map encapsulate(String publicKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey peerKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        // Each call makes a new software key pair that is never stored. Two calls with the same
        // input therefore yield different ephemeral keys and secrets.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = gen.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(peerKey, true);
        String ephemeralB64 = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String secretB64 = Base64.encodeToString(agreement.generateSecret(), Base64.NO_WRAP);
        return MapsKt.mapOf(new Pair("ephemeralPublicKey", ephemeralB64), new Pair("sharedSecret", secretB64));
    }

    /**
     * Returns the identity public key plus facts about it, generating the key pair first when the
     * alias is absent. Before API 31 it returns a null publicKey and the level "unsupported_api"
     * without touching the keystore. The existed flag is false when this call generated the key.
     */
    public static Map ensureIdentityKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return MapsKt.mapOf(new Pair("publicKey", null), new Pair("securityLevel", "unsupported_api"), new Pair("existed", false),
                    new Pair("api", Build.VERSION.SDK_INT), new Pair("curve", "P-256"));
        }
        final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        boolean existed = ks.containsAlias("monolith_identity_ec_v1");
        // Generation tries StrongBox first. Any exception from initialize or generateKeyPair there
        // falls back to a regular keystore key under the same alias. An exception thrown by the
        // fallback itself is not caught and leaves the method.
        if (!existed) {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            try {
                gen.initialize(buildIdentityKeySpec(true));
                gen.generateKeyPair();
                Log.i("MonolithKEM", "identity EC P-256 сгенерирован в StrongBox");
            } catch (Exception e) {
                Log.i("MonolithKEM", "StrongBox недоступен (" + e.getClass().getSimpleName() + ") → TEE");
                gen.initialize(buildIdentityKeySpec(false));
                gen.generateKeyPair();
                Log.i("MonolithKEM", "identity EC P-256 сгенерирован в TEE");
            }
        }
        // The level is read after generation, so it describes whichever key this call just
        // produced.
        String level = getSecurityLevel();
        Log.i("MonolithKEM", "ensureIdentityKey: existed=" + existed + " level=" + level);
        final Certificate cert = ks.getCertificate("monolith_identity_ec_v1");
        final String pubB64 = (cert != null) ? Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP) : null;
        return MapsKt.mapOf(new Pair("publicKey", pubB64), new Pair("securityLevel", level), new Pair("existed", existed),
                new Pair("api", Build.VERSION.SDK_INT), new Pair("curve", "P-256"));
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugin registration unless the hosted Flutter fragment has its delegate flag set
        FlutterFragment fragment = flutterFragment;
        if (fragment == null) {
            fragment = (FlutterFragment) fragments.host.fragmentManager.findFragmentByTag("flutter_fragment");
        }
        if (fragment == null || !fragment.delegate.isFlutterEngineFromHost) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        }
        final MessageSender messenger = flutterEngine.dartExecutor.binaryMessenger;
        Uri data;
        this.deeplinkChannel = new MethodChannel(messenger, "monolith/deeplink");
        Intent intent = getIntent();
        // A cold start with a URI stores it in pendingDeeplink. The same check also picks up a
        // link that onNewIntent saved before the channel existed.
        if (intent != null && (data = intent.getData()) != null) {
            this.pendingDeeplink = data.toString();
        }
        final String link = this.pendingDeeplink;
        if (link != null) {
            final MethodChannel channel = this.deeplinkChannel;
            if (channel != null) {
                this.pendingDeeplink = null;
                // The pending field is cleared before delivery is posted to the UI thread, so the
                // same link is not sent twice.
                this.runOnUiThread(new DeliverDeeplink(channel, link, 11));
            }
        }
        // Each ChannelCallHandler gets this activity and a different index from 0 to 4, one per
        // channel name. All five channels share the same binary messenger.
        new MethodChannel(messenger, "monolith/backup").setMethodCallHandler(new ChannelCallHandler(this, 0));
        new MethodChannel(messenger, "monolith/ocr").setMethodCallHandler(new ChannelCallHandler(this, 1));
        new MethodChannel(messenger, "monolith/update").setMethodCallHandler(new ChannelCallHandler(this, 2));
        new MethodChannel(messenger, "monolith/device").setMethodCallHandler(new ChannelCallHandler(this, 3));
        new MethodChannel(messenger, "monolith/keystore").setMethodCallHandler(new ChannelCallHandler(this, 4));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != pickRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Taking and clearing the pending reply first means a later result cannot answer the
            // same call twice.
            final ChannelReply result = pendingResult;
            if (result != null) {
                pendingResult = null;
                final boolean withName = wantsFileName;
                wantsFileName = false;
                final Uri uri = data != null ? data.getData() : null;
                // A cancel or a missing URI answers null, not an error.
                if (resultCode != RESULT_OK || uri == null) {
                    result.success(null);
                    return;
                }
                try {
                    byte[] bytes;
                    InputStream ins = getContentResolver().openInputStream(uri);
                    if (ins != null) {
                        try {
                            // available() is only an estimate, so the buffer starts at no less
                            // than 8192 bytes. Reading stops one byte past the limit, so a larger
                            // file is not buffered whole before the size check.
                            ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(8192, Math.min(ins.available(), 536870913)));
                            byte[] buf = new byte[8192];
                            int n;
                            // The limit is 536870912 bytes plus one. Take a 600 MiB file: once bo
                            // holds 536870913 bytes, the requested length is min(8192, 0) = 0,
                            // read returns 0 and the loop ends, and the length check below answers
                            // "big". For a file within the limit, read returns -1 at the end.
                            while ((n = ins.read(buf, 0, Math.min(buf.length, 536870913 - bo.size()))) > 0) {
                                bo.write(buf, 0, n);
                            }
                            bytes = bo.toByteArray();
                        } catch (Throwable th) {
                            // closeFinally closes the stream and attaches any close failure to the
                            // original throwable. That throwable is then rethrown to the outer
                            // catch.
                            CloseableKt.closeFinally(ins, th);
                            throw th;
                        }
                        ins.close();
                    } else {
                        bytes = null;
                    }
                    if (bytes == null) {
                        result.error("open", "Системный поток не открылся", null);
                    } else if (bytes.length > 536870912) {
                        result.error("big", "Файл слишком большой", null);
                    } else if (withName) {
                        String name = "файл";
                        try {
                            // The default "файл" stays when the query gives no cursor, no first
                            // row, no such column or a blank value.
                            Cursor c = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                            if (c != null) {
                                try {
                                    if (c.moveToFirst()) {
                                        int i = c.getColumnIndex("_display_name");
                                        if (i >= 0) {
                                            String v = c.getString(i);
                                            if (v != null && !StringsKt.isBlank(v)) {
                                                name = v;
                                            }
                                        }
                                    }
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(c, th2);
                                    throw th2;
                                }
                                c.close();
                            }
                        } catch (Exception ignored) {
                            // The display name is optional; the default name is kept.
                        }
                        result.success(MapsKt.mapOf(new Pair("name", name), new Pair("bytes", bytes)));
                    } else {
                        result.success(bytes);
                    }
                } catch (Exception e) {
                    // Any exception while opening or reading answers "read" with the exception
                    // text, including one rethrown after closeFinally.
                    result.error("read", String.valueOf(e), null);
                } catch (OutOfMemoryError e) {
                    // Up to the limit, a file may still not fit in the app's memory.
                    result.error("big", "Файл слишком большой", null);
                }
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a later configureFlutterEngine sees the
        // newest URI instead of the launch one.
        setIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
            String link = uri.toString();
            this.pendingDeeplink = link;
            final MethodChannel channel = this.deeplinkChannel;
            // Before configureFlutterEngine has created the channel, the link stays in
            // pendingDeeplink for it to deliver.
            if (channel != null) {
                this.pendingDeeplink = null;
                this.runOnUiThread(new DeliverDeeplink(channel, link, 11));
            }
        }
    }
}
