/*
 * Groups a user's profile, login credentials and a sync status into one abstract login state. Each
 * nested type declares only getters plus a static create factory, so callers build a UserProfile,
 * Credentials and SyncStatus first and pass all three to LoginState.create without naming a
 * concrete class. None of these types declares a setter.
 */
package app.auth;

import app.model.UserRole;

public abstract class LoginState {
    // ==========================================================
    // Clase anidada: UserProfile
    // ==========================================================
    public static abstract class UserProfile {
        public abstract String getUserId();
        public abstract String getAvatarUrl();
        public abstract String getDisplayName();
        public abstract String getLocale();
        public abstract int getLevel();
        public abstract UserRole getRole();
        /**
         * Arguments are positional and the first four are all Strings, so swapping userId,
         * avatarUrl, displayName or locale still compiles; keep the order matching the getters
         * above.
         */
        public static UserProfile create(String userId, String avatarUrl, String displayName, String locale, int level, UserRole role) {
            return new UserProfileImpl(userId, avatarUrl, displayName, locale, level, role);
        }
    }

    // ==========================================================
    // Clase anidada: Credentials
    // ==========================================================
    public static abstract class Credentials {
        public abstract String getUsername();
        public abstract String getPassword();
        public abstract boolean isRemember();
        /**
         * username and password are both Strings, so passing them in the wrong order compiles
         * without any warning.
         */
        public static Credentials create(String username, String password, boolean remember) {
            return new CredentialsImpl(username, password, remember);
        }
    }

    // ==========================================================
    // Clase anidada: SyncStatus
    // ==========================================================
    public abstract static class SyncStatus {
        public abstract int getAttempts();
        public abstract String getToken();
        public abstract int getCount();
        public abstract long getTimestamp();
        public abstract long getExpiry();
        public abstract boolean isEnabled();
        public abstract int getCode();
        public abstract String getName();
        public abstract String getEmail();
        /**
         * Nine positional values of repeated types; mixing up attempts, count and code, or
         * timestamp and expiry, or token, name and email, compiles silently, so keep the argument
         * order matching the getter order.
         */
        public static SyncStatus create(int attempts, String token, int count, long timestamp, long expiry, boolean enabled, int code, String name, String email) {
            return new SyncStatusImpl(attempts, token, count, timestamp, expiry, enabled, code, name, email);
        }
    }

    // ==========================================================
    // Métodos Abstractos públicos
    // ==========================================================
    public abstract UserProfile getProfile();
    public abstract Credentials getCredentials();
    public abstract SyncStatus getStatus();

    // Fábrica para crear una instancia de LoginState.
    public static LoginState create(UserProfile profile, Credentials credentials, SyncStatus status) {
        return new LoginStateImpl(profile, credentials, status);
    }
}
