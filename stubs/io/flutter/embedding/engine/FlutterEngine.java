package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Stand-in for the Flutter engine; plugins holds what registration added. */
public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();
    public final List<Object> plugins = new ArrayList<>();
}
