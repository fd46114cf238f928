package app.inject;

import app.provider.InstanceProvider;

/**
 * Implemented by the module's factories in app.di: each get() returns what the module provides.
 */
public interface Factory<T> extends InstanceProvider<T> {
}
