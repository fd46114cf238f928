package app.data;

/**
 * The data source whose provider is handed to PerfModule; PerfFactory passes that provider on to
 * PerformanceMonitor as its fourth argument.
 */
public interface DataSource {
}
