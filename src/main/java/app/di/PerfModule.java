/*
 * Holds a FirebaseApp, a TransportFactory and two component providers given at construction, and
 * is read by the factory classes of this package. Four accessors return the stored values
 * unchanged. perfConfig, remoteConfigManager and sessionManager instead return library instances
 * through getInstance, so they need no constructor argument.
 */
package app.di;

import app.component.ComponentProvider;
import app.data.DataSource;
import app.transport.TransportFactory;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

public class PerfModule {

  /**
   * All four fields are final and set once in the constructor; accessors return them as stored,
   * null included.
   */
  private final com.google.firebase.FirebaseApp firebaseApp;
  private final TransportFactory transportFactory;
  private final ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider;
  private final ComponentProvider<DataSource> dataProvider;

  public PerfModule(
      com.google.firebase.FirebaseApp firebaseApp,
      TransportFactory transportFactory,
      ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider,
      ComponentProvider<DataSource> dataProvider) {
    this.firebaseApp = firebaseApp;
    this.transportFactory = transportFactory;
    this.remoteConfigProvider = remoteConfigProvider;
    this.dataProvider = dataProvider;
  }

  /**
   * Returns the shared instance from ConfigResolver.getInstance() on every call, not a new object per call.
   */
  com.google.firebase.perf.config.ConfigResolver perfConfig() {
    return com.google.firebase.perf.config.ConfigResolver.getInstance();
  }

  com.google.firebase.FirebaseApp firebaseApp() {
    return firebaseApp;
  }

  TransportFactory transportFactory() {
    return transportFactory;
  }

  ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remoteConfigProvider() {
    return remoteConfigProvider;
  }

  /**
   * Returns the shared RemoteConfigManager.getInstance() instance, not a new object per call.
   */
  RemoteConfigManager remoteConfigManager() {
    return RemoteConfigManager.getInstance();
  }

  /**
   * Returns the shared SessionManager.getInstance() instance on every call.
   */
  SessionManager sessionManager() {
    return SessionManager.getInstance();
  }

  ComponentProvider<DataSource> dataProvider() {
    return dataProvider;
  }
}
