package io.flutter.embedding.android;

import android.app.Fragment;

/**
 * Stand-in for the Flutter fragment; delegate.isFlutterEngineFromHost is set when the host
 * handed in the engine, and then the host registers plugins.
 */
public class FlutterFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean isFlutterEngineFromHost;
    }
}
