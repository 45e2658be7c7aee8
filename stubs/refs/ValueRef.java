package refs;

/** Stand-in for the Kotlin runtime's object reference holder. */
public final class ValueRef {
    public Object value;
}
