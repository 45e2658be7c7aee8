package r4;

import android.app.Fragment;

/** Stand-in for the Flutter fragment; e0.g is its delegate's flag that the host registers plugins. */
public class j_2 extends Fragment {
    public final Delegate e0 = new Delegate();

    public static final class Delegate {
        public boolean g;
    }
}
