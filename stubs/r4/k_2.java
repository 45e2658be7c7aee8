package r4;

import android.app.Activity;
import android.os.Bundle;

import s4.c_2;

import v0.w_2;

/**
 * Stand-in for the Flutter fragment activity: creates the engine in onCreate and hands it to g.
 * E is the hosted Flutter fragment when the activity holds one; z.j is its fragment host.
 */
public abstract class k_2 extends Activity {
    public j_2 E;
    public final Controller z = new Controller(new w_2(this));
    public c_2 engine;

    public static final class Controller {
        public final Object j;

        Controller(Object host) {
            this.j = host;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new c_2();
        g(engine);
    }

    public void g(c_2 flutterEngine) {
    }
}
