package app.check;

/**
 * Null check used by the module's factories.
 */
public final class Preconditions {
    private Preconditions() {}

    /** Returns value, or throws NullPointerException with message if it is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
