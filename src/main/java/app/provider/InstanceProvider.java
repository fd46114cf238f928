package app.provider;

import app.inject.Provider;

/**
 * The provider type the component keeps in its fields; an app.inject.Provider, so it can be passed
 * wherever one is expected.
 */
public interface InstanceProvider<T> extends Provider<T> {
}
