/*
 * Builds a PerformanceMonitor from a PerfModule. The builder requires a module, then initialize
 * turns that module into seven provider fields through factory create calls. It feeds all seven
 * into PerfFactory and stores the wrapped result in the monitor field, which getMonitor reads on
 * every call.
 */
package app.perf.di;

import app.component.ComponentProvider;
import app.di.DataProviderFactory;
import app.di.FirebaseAppFactory;
import app.di.PerfConfigFactory;
import app.di.PerfModule;
import app.di.RemoteConfigManagerFactory;
import app.di.RemoteConfigProviderFactory;
import app.di.SessionManagerFactory;
import app.di.TransportProviderFactory;
import app.inject.Checks;
import app.inject.SingleInstanceProvider;
import app.perf.core.PerfFactory;
import app.perf.core.PerformanceMonitor;
import app.provider.InstanceProvider;
import app.data.DataSource;
import app.transport.TransportFactory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

@SuppressWarnings("unchecked")
public final class DaggerAppPerformanceComponent implements AppPerformanceComponent {

  /**
   * Assigned only in initialize; the first seven are read only there, to build the monitor
   * provider.
   */
  private InstanceProvider<FirebaseApp> firebaseApp;
  private InstanceProvider<ComponentProvider<RemoteConfigComponent>> remoteConfigProvider;
  private InstanceProvider<TransportFactory> transport;
  private InstanceProvider<ComponentProvider<DataSource>> dataProvider;
  private InstanceProvider<RemoteConfigManager> remoteConfigManager;
  private InstanceProvider<ConfigResolver> perfConfig;
  private InstanceProvider<SessionManager> sessionManager;
  private InstanceProvider<PerformanceMonitor> monitor;

  /**
   * Private, so instances come only from Builder.build after the module has been checked.
   */
  private DaggerAppPerformanceComponent(PerfModule perfModule) {
    initialize(perfModule);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The seven provider fields must be set before the PerfFactory call below, because it receives
   * their current values; moving that call earlier would hand it unset, null fields.
   */
  private void initialize(final PerfModule perfModule) {
    this.firebaseApp = FirebaseAppFactory.create(perfModule);
    this.remoteConfigProvider = RemoteConfigProviderFactory.create(perfModule);
    this.transport = TransportProviderFactory.create(perfModule);
    this.dataProvider = DataProviderFactory.create(perfModule);
    this.remoteConfigManager = RemoteConfigManagerFactory.create(perfModule);
    this.perfConfig = PerfConfigFactory.create(perfModule);
    this.sessionManager = SessionManagerFactory.create(perfModule);
    // Only the monitor is wrapped so that a single instance is reused.
    this.monitor =
        SingleInstanceProvider.wrap(
            PerfFactory.create(
                firebaseApp,
                remoteConfigProvider,
                transport,
                dataProvider,
                remoteConfigManager,
                perfConfig,
                sessionManager));
  }

  @Override
  public PerformanceMonitor getMonitor() {
    // initialize never calls get, so the monitor is first requested here, and every later call
    // goes through the same wrapped provider.
    return monitor.get();
  }

  public static final class Builder {
    private PerfModule perfModule;

    private Builder() {}

    public Builder appModule(PerfModule module) {
      // Stores the module after passing it through Checks.notNull; calling appModule again
      // replaces the earlier module.
      this.perfModule = Checks.notNull(module);
      return this;
    }

    public AppPerformanceComponent build() {
      // Checks that appModule supplied a module before the component is constructed.
      Checks.requireBuilderValue(perfModule, PerfModule.class);
      return new DaggerAppPerformanceComponent(perfModule);
    }
  }
}
