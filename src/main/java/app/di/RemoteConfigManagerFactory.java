/*
 * Exposes RemoteConfigManager through the Factory interface; get delegates to the static method,
 * which asks PerfModule for RemoteConfigManager.getInstance().
 */
package app.di;

import app.check.Preconditions;
import app.inject.Factory;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigManagerFactory implements Factory {
  private final PerfModule module;

  public RemoteConfigManagerFactory(PerfModule module) {
    this.module = module;
  }

  public static RemoteConfigManagerFactory create(PerfModule module) {
    return new RemoteConfigManagerFactory(module);
  }

  /**
   * Static, so a manager can be obtained from a module without building a factory; the value still
   * passes through Preconditions.checkNotNull.
   */
  public static RemoteConfigManager provideRemoteConfigManager(PerfModule module) {
    return Preconditions.checkNotNull(module.remoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public RemoteConfigManager get() {
    return provideRemoteConfigManager(module);
  }
}
