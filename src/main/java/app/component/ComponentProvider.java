package app.component;

/**
 * A provider of a component of type T, handed to PerfModule and passed on unresolved to the
 * PerformanceMonitor (nothing here resolves it).
 */
public interface ComponentProvider<T> {
}
