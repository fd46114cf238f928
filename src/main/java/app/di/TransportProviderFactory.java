/*
 * Exposes the TransportFactory held by PerfModule through the Factory interface, reading it from
 * the module on every get call.
 */
package app.di;

import app.check.Preconditions;
import app.inject.Factory;
import app.transport.TransportFactory;

public final class TransportProviderFactory implements Factory {
  private final PerfModule module;

  public TransportProviderFactory(PerfModule module) {
    this.module = module;
  }

  public static TransportProviderFactory create(PerfModule module) {
    return new TransportProviderFactory(module);
  }

  public static TransportFactory provideTransportFactory(PerfModule module) {
    return Preconditions.checkNotNull(module.transportFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TransportFactory get() {
    return provideTransportFactory(module);
  }
}
