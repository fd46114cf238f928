package app.di;

import app.check.Preconditions;
import app.component.ComponentProvider;
import app.inject.Factory;

public final class RemoteConfigProviderFactory implements Factory {
  private final PerfModule module;

  public RemoteConfigProviderFactory(PerfModule module) {
    this.module = module;
  }

  public static RemoteConfigProviderFactory create(PerfModule module) {
    return new RemoteConfigProviderFactory(module);
  }

  /**
   * Returns the provider object itself, not a RemoteConfigComponent instance; resolving it is left to whoever calls
   * it, and a null provider throws here.
   */
  public static ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> provideRemoteConfigProvider(PerfModule module) {
    return Preconditions.checkNotNull(module.remoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> get() {
    return provideRemoteConfigProvider(module);
  }
}
