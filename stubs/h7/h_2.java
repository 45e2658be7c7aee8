package h7;

import registrar.ApiRegistrar;

import s4.c_2;

import webview.InstanceRegistry;

/** Stand-in for the generated plugin registrant: attaches the web view plugin's registrar to the engine. */
public final class h_2 {
    private h_2() {
    }

    public static void G(c_2 engine) {
        engine.plugins.add(new ApiRegistrar(engine.c.n, new InstanceRegistry()));
    }
}
