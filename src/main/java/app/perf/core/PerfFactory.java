/*
 * Provider that builds a new PerformanceMonitor on each get call, resolving its seven dependencies
 * from injected providers at that moment. The constructor and create only store the providers.
 * newInstance takes already resolved values, so callers holding real objects can build a monitor
 * without the provider layer.
 */
package app.perf.core;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import app.component.ComponentProvider;
import app.inject.Provider;
import app.data.DataSource;
import app.transport.TransportFactory;

public final class PerfFactory implements Provider<PerformanceMonitor> {
  private final Provider<com.google.firebase.FirebaseApp> appProvider;

  private final Provider<ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>> remoteConfigProvider;

  private final Provider<TransportFactory> transportProvider;

  private final Provider<ComponentProvider<DataSource>> dataProviderProvider;

  private final Provider<RemoteConfigManager> remoteConfigManagerProvider;

  private final Provider<com.google.firebase.perf.config.ConfigResolver> configProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  /**
   * Only stores the providers; none is resolved until get is called.
   */
  public PerfFactory(Provider<com.google.firebase.FirebaseApp> appProvider,
      Provider<ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>> remoteConfigProvider,
      Provider<TransportFactory> transportProvider,
      Provider<ComponentProvider<DataSource>> dataProviderProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider,
      Provider<com.google.firebase.perf.config.ConfigResolver> configProvider, Provider<SessionManager> sessionManagerProvider) {
    this.appProvider = appProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.transportProvider = transportProvider;
    this.dataProviderProvider = dataProviderProvider;
    this.remoteConfigManagerProvider = remoteConfigManagerProvider;
    this.configProvider = configProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  /**
   * Each call resolves all seven providers in field order and returns a fresh monitor. Nothing is
   * cached here, so whether repeated calls share dependencies depends on the providers themselves.
   */
  @Override
  public PerformanceMonitor get() {
    return newInstance(appProvider.get(), remoteConfigProvider.get(), transportProvider.get(), dataProviderProvider.get(), remoteConfigManagerProvider.get(), configProvider.get(), sessionManagerProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the same seven providers in the same order.
   */
  public static PerfFactory create(Provider<com.google.firebase.FirebaseApp> appProvider,
      Provider<ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>> remoteConfigProvider,
      Provider<TransportFactory> transportProvider,
      Provider<ComponentProvider<DataSource>> dataProviderProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider,
      Provider<com.google.firebase.perf.config.ConfigResolver> configProvider, Provider<SessionManager> sessionManagerProvider) {
    return new PerfFactory(appProvider, remoteConfigProvider, transportProvider, dataProviderProvider, remoteConfigManagerProvider, configProvider, sessionManagerProvider);
  }

  /**
   * Passes the seven resolved values straight to the PerformanceMonitor constructor, keeping their
   * order.
   */
  public static PerformanceMonitor newInstance(com.google.firebase.FirebaseApp appProvider,
      ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider, TransportFactory transport,
      ComponentProvider<DataSource> dataProvider,
      RemoteConfigManager remoteConfigManagerProvider, com.google.firebase.perf.config.ConfigResolver configProvider,
      SessionManager sessionManagerProvider) {
    return new PerformanceMonitor(appProvider, remoteConfigProvider, transport, dataProvider, remoteConfigManagerProvider, configProvider, sessionManagerProvider);
  }
}
