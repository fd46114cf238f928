package app.inject;

/**
 * The component builder's checks.
 */
public final class Checks {
    private Checks() {}

    /** Returns value, or throws NullPointerException if it is null. */
    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("A required value must not be null");
        }
        return value;
    }

    /** Throws IllegalStateException naming the missing class if the builder was never given a value of it. */
    public static <T> void requireBuilderValue(T value, Class<T> type) {
        if (value == null) {
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
        }
    }
}
