package app.transport;

/**
 * The transport dependency handed to PerfModule; PerfFactory passes it on to PerformanceMonitor
 * as its third argument.
 */
public interface TransportFactory {
}
