package app.inject;

import app.provider.InstanceProvider;

/**
 * Asks the wrapped provider once, on the first get(), and hands back that same value on every later call.
 */
public final class SingleInstanceProvider<T> implements InstanceProvider<T> {
    private static final Object UNSET = new Object();

    private volatile Provider<T> delegate;
    private volatile Object instance = UNSET;

    private SingleInstanceProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> InstanceProvider<T> wrap(Provider<T> delegate) {
        return new SingleInstanceProvider<T>(delegate);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object result = instance;
        if (result == UNSET) {
            synchronized (this) {
                result = instance;
                if (result == UNSET) {
                    result = delegate.get();
                    instance = result;
                    // Built once: the delegate is no longer needed.
                    delegate = null;
                }
            }
        }
        return (T) result;
    }
}
