/*
 * Dispatches method calls arriving on a channel to device features, with the kind field, set at
 * construction, choosing which methods one handler instance answers. Kind 0 opens the system
 * document picker. Kind 1 starts OCR on a new thread. Kind 2 delegates to
 * MainActivity.handleInstallApk. Kind 3 returns the Android ID. Any other kind forwards key
 * operations to a BackgroundTask on a new thread. Every kind except 2 answers unknown method names
 * with notImplemented, while kind 2 passes each call along unchecked.
 */
package app.bridge;

import android.content.Intent;
import android.provider.Settings;

import messaging.CallHandler;
import messaging.ChannelCall;

import replies.ChannelReply;

import ru.melridex.assistant.MainActivity;

public final class ChannelCallHandler implements CallHandler {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void onMethodCall(ChannelCall call, ChannelReply result) {
        switch (this.kind) {
            case 0:
                String method = call.method;
                // Both picker methods share one intent and differ only in wantsFileName, which is
                // true for pickImportFile.
                if (method.equals("pickBackupFile") || method.equals("pickImportFile")) {
                    // Only one pick can be pending, because the reply is parked in
                    // activity.pendingResult; a second request while it is set gets an immediate
                    // busy error.
                    if (activity.pendingResult != null) {
                        result.error("busy", "Выбор файла уже открыт", null);
                        break;
                    } else {
                        activity.pendingResult = result;
                        activity.wantsFileName = method.equals("pickImportFile");
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("*/*");
                        activity.startActivityForResult(intent, activity.pickRequestCode);
                        break;
                    }
                } else {
                    result.notImplemented();
                    break;
                }
            case 1:
                if (!call.method.equals("recognize")) {
                    result.notImplemented();
                    break;
                } else {
                    String imagePath = (String) call.argument("imagePath");
                    String dataParent = (String) call.argument("dataParent");
                    String lang = (String) call.argument("lang");
                    // A missing lang falls back to rus, while the image path and data directory
                    // have no default and are required.
                    if (lang == null) {
                        lang = "rus";
                    }
                    if (imagePath != null && dataParent != null) {
                        // Recognition blocks, so it runs on its own thread and the reply is
                        // answered later on the UI thread.
                        new Thread(new BackgroundTask(dataParent, lang, imagePath, activity, result)).start();
                        break;
                    } else {
                        result.error("args", "imagePath и dataParent обязательны", null);
                        break;
                    }
                }
            case 2:
                MainActivity.handleInstallApk(activity, call, result);
                break;
            case 3:
                if (!call.method.equals("hardwareId")) {
                    result.notImplemented();
                    break;
                } else {
                    try {
                        // A null Android ID is reported as an empty string rather than as an
                        // error; only an exception produces the device error.
                        String string = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                        if (string == null) {
                            string = "";
                        }
                        result.success(string);
                        break;
                    } catch (Exception e) {
                        result.error("device", e.toString(), null);
                        break;
                    }
                }
            default:
                String methodName = call.method;
                // Only the key-channel methods are handed to the background task
                switch (methodName) {
                    case "getIdentityPublicKey":
                    case "agree":
                    case "kemSelfTest":
                    case "ecdhEphemeral":
                    case "ensureIdentityKey":
                        break;
                    default:
                        result.notImplemented();
                        return;
                }
                // Either key may be null here; BackgroundTask checks only the one the chosen
                // method needs.
                String ephemeralPublicKey = (String) call.argument("ephemeralPublicKey");
                String recipientPublicKey = (String) call.argument("recipientPublicKey");
                new Thread(new BackgroundTask(methodName, activity, ephemeralPublicKey, recipientPublicKey, (ChannelReply) result)).start();
                break;
        }
    }

    /**
     * The int argument becomes kind and selects the branch taken in onMethodCall.
     */
    public ChannelCallHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }
}
