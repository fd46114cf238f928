package app.perf.core;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import app.component.ComponentProvider;
import app.data.DataSource;
import app.transport.TransportFactory;

/**
 * The performance monitor. It is built by PerfFactory (through DaggerAppPerformanceComponent,
 * which makes one per component) and keeps what it is given.
 */
public class PerformanceMonitor {
    // The monitor built in this process, for onForeground().
    private static volatile PerformanceMonitor instance;

    private final com.google.firebase.FirebaseApp firebaseApp;
    private final ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider;
    private final TransportFactory transport;
    private final ComponentProvider<DataSource> dataProvider;
    private final RemoteConfigManager remoteConfigManager;
    private final com.google.firebase.perf.config.ConfigResolver config;
    private final SessionManager sessionManager;

    public PerformanceMonitor(com.google.firebase.FirebaseApp firebaseApp,
            ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider, TransportFactory transport,
            ComponentProvider<DataSource> dataProvider, RemoteConfigManager remoteConfigManager,
            com.google.firebase.perf.config.ConfigResolver config, SessionManager sessionManager) {
        this.firebaseApp = firebaseApp;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transport = transport;
        this.dataProvider = dataProvider;
        this.remoteConfigManager = remoteConfigManager;
        this.config = config;
        this.sessionManager = sessionManager;
        instance = this;
    }

    /**
     * Called (through PerfForegroundListener) when the app first comes to the foreground: makes sure
     * the monitor exists by then. It is built by the component
     * (DaggerAppPerformanceComponent...build().getMonitor()); if that has not happened, this fails
     * with an IllegalStateException saying so.
     */
    public static PerformanceMonitor onForeground() {
        PerformanceMonitor monitor = instance;
        if (monitor == null) {
            throw new IllegalStateException("PerformanceMonitor is not built yet: call getMonitor() on the AppPerformanceComponent first");
        }
        return monitor;
    }
}
