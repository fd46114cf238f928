/*
 * Exposes the performance monitor that an implementing component supplies.
 */
package app.perf.di;

import app.perf.core.PerformanceMonitor;

public interface AppPerformanceComponent {
    PerformanceMonitor getMonitor();
}
