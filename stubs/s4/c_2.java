package s4;

import java.util.ArrayList;
import java.util.List;

import l.j_2;

/** Stand-in for the Flutter engine: c is its Dart executor; plugins holds what registration added. */
public final class c_2 {
    public final j_2 c = new j_2();
    public final List<Object> plugins = new ArrayList<>();
}
