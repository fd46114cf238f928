package app.auth;

import java.util.Objects;

/**
 * The value behind LoginState.create: equal to another state whose three parts are equal.
 */
final class LoginStateImpl extends LoginState {
    private final UserProfile profile;
    private final Credentials credentials;
    private final SyncStatus status;

    LoginStateImpl(UserProfile profile, Credentials credentials, SyncStatus status) {
        this.profile = profile;
        this.credentials = credentials;
        this.status = status;
    }

    @Override
    public UserProfile getProfile() {
        return profile;
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public SyncStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoginState)) {
            return false;
        }
        LoginState that = (LoginState) o;
        return Objects.equals(profile, that.getProfile())
                && Objects.equals(credentials, that.getCredentials())
                && Objects.equals(status, that.getStatus());
    }

    @Override
    public int hashCode() {
        return Objects.hash(profile, credentials, status);
    }
}
