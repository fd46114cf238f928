package app.perf.core;

/**
 * Forwards the foreground callback to PerformanceMonitor.
 */
public final class PerfForegroundListener implements com.google.firebase.perf.application.a_2.a_3 {
    @Override
    public void a() {
        PerformanceMonitor.onForeground();
    }
}
