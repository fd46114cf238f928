/*
 * Exposes SessionManager through the Factory interface; each get call asks PerfModule, which
 * returns SessionManager.getInstance().
 */
package app.di;

import app.check.Preconditions;
import app.inject.Factory;

import com.google.firebase.perf.session.SessionManager;

public final class SessionManagerFactory implements Factory {
  private final PerfModule module;

  public SessionManagerFactory(PerfModule module) {
    this.module = module;
  }

  public static SessionManagerFactory create(PerfModule module) {
    return new SessionManagerFactory(module);
  }

  /**
   * Runs the module's value through Preconditions.checkNotNull before returning it; this factory
   * caches nothing.
   */
  public static SessionManager provideSessionManager(PerfModule module) {
    return Preconditions.checkNotNull(module.sessionManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(module);
  }
}
