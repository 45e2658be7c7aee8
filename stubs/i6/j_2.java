package i6;

/** Stand-in for the Kotlin runtime's toIntOrNull. */
public final class j_2 {
    private j_2() {
    }

    public static Integer X(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
