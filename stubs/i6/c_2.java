package i6;

/** Stand-in for the Kotlin runtime's isBlank. */
public final class c_2 {
    private c_2() {
    }

    public static boolean c0(CharSequence text) {
        return text.toString().isBlank();
    }
}
