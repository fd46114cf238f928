/*
 * Exposes ConfigResolver through the Factory interface by asking PerfModule, which returns
 * ConfigResolver.getInstance().
 */
package app.di;

import app.check.Preconditions;
import app.inject.Factory;

public final class PerfConfigFactory implements Factory {
  private final PerfModule module;

  public PerfConfigFactory(PerfModule module) {
    this.module = module;
  }

  public static PerfConfigFactory create(PerfModule module) {
    return new PerfConfigFactory(module);
  }

  /**
   * Both get and this static method go through the module and Preconditions.checkNotNull, so they
   * return the same shared resolver.
   */
  public static com.google.firebase.perf.config.ConfigResolver providePerfConfig(PerfModule module) {
    return Preconditions.checkNotNull(module.perfConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public com.google.firebase.perf.config.ConfigResolver get() {
    return providePerfConfig(module);
  }
}
