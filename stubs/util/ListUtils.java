package util;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Kotlin runtime's listOf. */
public final class ListUtils {
    private ListUtils() {
    }

    public static List<Object> listOf(Object... items) {
        return Arrays.asList(items);
    }
}
