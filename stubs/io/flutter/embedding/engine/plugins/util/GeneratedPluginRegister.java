package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

import registrar.ApiRegistrar;

import webview.InstanceRegistry;

/** Stand-in for the generated plugin registrant: attaches the web view plugin's registrar to the engine. */
public final class GeneratedPluginRegister {
    private GeneratedPluginRegister() {
    }

    public static void registerGeneratedPlugins(FlutterEngine engine) {
        engine.plugins.add(new ApiRegistrar(engine.dartExecutor.binaryMessenger, new InstanceRegistry()));
    }
}
