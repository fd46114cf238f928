/*
 * Supplies the module's DataSource provider through the Factory interface; the constructor and
 * create only wrap the module, and each get call asks the module again.
 */
package app.di;

import app.check.Preconditions;
import app.component.ComponentProvider;
import app.data.DataSource;
import app.inject.Factory;

public final class DataProviderFactory implements Factory {
  private final PerfModule module;

  public DataProviderFactory(PerfModule module) {
    this.module = module;
  }

  public static DataProviderFactory create(PerfModule module) {
    return new DataProviderFactory(module);
  }

  public static ComponentProvider<DataSource> provideDataProvider(PerfModule module) {
    return Preconditions.checkNotNull(module.dataProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ComponentProvider<DataSource> get() {
    return provideDataProvider(module);
  }
}
