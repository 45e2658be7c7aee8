/*
 * Runs one blocking job off the UI thread and then answers the caller's ChannelReply from the UI
 * thread. The kind field is fixed by the constructor used, and it chooses between Tesseract text
 * recognition and a set of key operations delegated to static MainActivity methods. For kind 1 the
 * three string fields are reused: dataParent holds the method name, lang the ephemeral public key
 * and imagePath the recipient public key. Both branches end by posting a runnable through
 * activity.runOnUiThread.
 */
package app.bridge;

import android.util.Base64;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;

import kotlin.jvm.internal.Ref;

import replies.ChannelReply;

import ru.melridex.assistant.MainActivity;

import tasks.ReplyRunnable;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final String dataParent;
    public final String lang;
    public final String imagePath;
    public final MainActivity activity;
    public final ChannelReply reply;

    @Override
    public final void run() {
        // Only the OCR constructor sets kind 0; the other constructor sets 1, which takes the
        // key-channel branch.
        switch (this.kind) {
            case 0:
                // These holders carry the text and the error into DeferredCallback. The error is
                // set only when init fails or an exception is thrown before the text is assigned.
                Ref.ObjectRef text = new Ref.ObjectRef();
                Ref.ObjectRef error = new Ref.ObjectRef();
                TessBaseAPI tessBaseAPI = new TessBaseAPI();
                try {
                    // init returns false, rather than throwing, when the data under dataParent
                    // can't be loaded for lang, so that case becomes an error message here.
                    if (!tessBaseAPI.init(dataParent, lang)) {
                        error.element = "Tesseract init failed (модель " + lang + " не найдена?)";
                    } else {
                        tessBaseAPI.setImage(new File(imagePath));
                        text.element = tessBaseAPI.getUTF8Text();
                    }
                } catch (Exception e) {
                    error.element = e.toString();
                } finally {
                    // recycle sits in finally so the native engine is released on success, on init
                    // failure and on exceptions alike.
                    tessBaseAPI.recycle();
                }
                // DeferredCallback kind 0 sends the error if one was set, and otherwise sends the
                // text.
                activity.runOnUiThread(new DeferredCallback(error, reply, text));
                break;
            default:
                // For the key-channel constructor, dataParent carries the channel method name.
                String method = this.dataParent;
                try {
                    Object response;
                    // Any name not matched below, including kemSelfTest, falls to the default and
                    // runs the self test.
                    switch (method) {
                        case "getIdentityPublicKey":
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            // An AndroidKeyStore instance must be loaded, here with null
                            // parameters, before certificates can be read from it.
                            keyStore.load(null);
                            Certificate certificate = keyStore.getCertificate("monolith_identity_ec_v1");
                            // NO_WRAP encodes the key on a single line.
                            // The response is null when no certificate exists under that alias.
                            response = certificate == null ? null : Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
                            break;
                        case "agree":
                            // agree needs the ephemeral key held in lang. A missing argument
                            // throws, and the catch below reports it as an error reply.
                            if (lang == null) {
                                throw new IllegalStateException("ephemeralPublicKey обязателен");
                            }
                            response = MainActivity.decapsulate(lang);
                            break;
                        case "ecdhEphemeral":
                            if (imagePath == null) {
                                throw new IllegalStateException("recipientPublicKey обязателен");
                            }
                            response = MainActivity.encapsulate(imagePath);
                            break;
                        case "ensureIdentityKey":
                            response = MainActivity.ensureIdentityKey();
                            break;
                        default:
                            response = MainActivity.kemSelfTest();
                            break;
                    }
                    // The response is cast to Serializable, so a result of any other type throws
                    // here and is reported as an error instead.
                    activity.runOnUiThread(new ReplyRunnable(reply, (Serializable) response, 12));
                } catch (Exception e) {
                    // The failure is logged with the method name before the exception itself is
                    // sent back on the UI thread.
                    Log.e("MonolithKEM", "keystore channel error: ".concat(method), e);
                    activity.runOnUiThread(new ReplyRunnable(reply, e, 10));
                }
                break;
        }
    }

    /**
     * Sets kind 1 and stores the method name and the two optional keys in the fields named for
     * OCR.
     */
    public BackgroundTask(String method, MainActivity activity, String ephemeralPublicKey, String recipientPublicKey, ChannelReply reply) {
        this.kind = 1;
        this.dataParent = method;
        this.activity = activity;
        this.lang = ephemeralPublicKey;
        this.imagePath = recipientPublicKey;
        this.reply = reply;
    }

    /**
     * Sets kind 0 and stores the data directory, language code and image path exactly as the
     * channel call passed them.
     */
    public BackgroundTask(String dataParent, String lang, String imagePath, MainActivity activity, ChannelReply reply) {
        this.kind = 0;
        this.dataParent = dataParent;
        this.lang = lang;
        this.imagePath = imagePath;
        this.activity = activity;
        this.reply = reply;
    }
}
