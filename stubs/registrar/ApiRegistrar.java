package registrar;

import messaging.MessageSender;

import webview.InstanceRegistry;

/** Stand-in for the web view plugin's proxy API registrar. */
public final class ApiRegistrar {
    public final MessageSender messenger;
    public final InstanceRegistry instanceManager;

    public ApiRegistrar(MessageSender messenger, InstanceRegistry instanceManager) {
        this.messenger = messenger;
        this.instanceManager = instanceManager;
    }

    // The in-process messenger carries objects as they are: no codec is needed.
    public Object codec() {
        return null;
    }
}
