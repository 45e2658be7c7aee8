package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentHostCallback;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter fragment activity: creates the engine in onCreate and hands it to
 * configureFlutterEngine. flutterFragment is the hosted Flutter fragment when the activity holds
 * one; fragments.host is its fragment host.
 */
public abstract class FlutterFragmentActivity extends Activity {
    public FlutterFragment flutterFragment;
    public final Controller fragments = new Controller(new FragmentHostCallback(this));
    public FlutterEngine engine;

    public static final class Controller {
        public final FragmentHostCallback host;

        Controller(FragmentHostCallback host) {
            this.host = host;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    /**
     * This is empty here, whereas Flutter's default registers the generated plugins unless the
     * host supplied the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
