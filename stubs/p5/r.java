package p5;

import java.util.LinkedHashMap;
import java.util.Map;

import o5.b_2;

/** Stand-in for the Kotlin runtime's mapOf: a map of the pairs, in their order. */
public final class r {
    private r() {
    }

    public static Map c0(b_2... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
