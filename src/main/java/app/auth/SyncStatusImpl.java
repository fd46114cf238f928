package app.auth;

import java.util.Objects;

/**
 * The value behind LoginState.SyncStatus.create: equal to another status with the same fields.
 */
final class SyncStatusImpl extends LoginState.SyncStatus {
    private final int attempts;
    private final String token;
    private final int count;
    private final long timestamp;
    private final long expiry;
    private final boolean enabled;
    private final int code;
    private final String name;
    private final String email;

    SyncStatusImpl(int attempts, String token, int count, long timestamp, long expiry, boolean enabled, int code, String name, String email) {
        this.attempts = attempts;
        this.token = token;
        this.count = count;
        this.timestamp = timestamp;
        this.expiry = expiry;
        this.enabled = enabled;
        this.code = code;
        this.name = name;
        this.email = email;
    }

    @Override
    public int getAttempts() {
        return attempts;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoginState.SyncStatus)) {
            return false;
        }
        LoginState.SyncStatus that = (LoginState.SyncStatus) o;
        return attempts == that.getAttempts()
                && Objects.equals(token, that.getToken())
                && count == that.getCount()
                && timestamp == that.getTimestamp()
                && expiry == that.getExpiry()
                && enabled == that.isEnabled()
                && code == that.getCode()
                && Objects.equals(name, that.getName())
                && Objects.equals(email, that.getEmail());
    }

    @Override
    public int hashCode() {
        return Objects.hash(attempts, token, count, timestamp, expiry, enabled, code, name, email);
    }
}
