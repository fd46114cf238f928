package app.inject;

/**
 * Hands out a value of T on each get(); whether it is a new or a shared one is up to the implementation.
 */
public interface Provider<T> {
    T get();
}
