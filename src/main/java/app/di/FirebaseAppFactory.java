/*
 * Hands out the FirebaseApp held by PerfModule through the Factory interface, with nothing cached
 * between get calls.
 */
package app.di;

import app.check.Preconditions;
import app.inject.Factory;

public final class FirebaseAppFactory implements Factory {
  private final PerfModule module;

  public FirebaseAppFactory(PerfModule module) {
    this.module = module;
  }

  public static FirebaseAppFactory create(PerfModule module) {
    return new FirebaseAppFactory(module);
  }

  /**
   * Reads the module's stored FirebaseApp and routes it through Preconditions.checkNotNull.
   */
  public static com.google.firebase.FirebaseApp provideFirebaseApp(PerfModule module) {
    return Preconditions.checkNotNull(module.firebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public com.google.firebase.FirebaseApp get() {
    return provideFirebaseApp(module);
  }
}
