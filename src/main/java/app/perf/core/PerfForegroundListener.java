/*
 * Cold-start callback that calls PerformanceMonitor.onForeground each time the app state monitor
 * reports a cold start.
 */
package app.perf.core;

public final class PerfForegroundListener implements com.google.firebase.perf.application.AppStateMonitor.AppColdStartCallback {
    @Override
    public void onAppColdStart() {
        PerformanceMonitor.onForeground();
    }
}
