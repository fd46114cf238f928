package app.auth;

import java.util.Objects;

/**
 * The value behind LoginState.Credentials.create: equal to other credentials with the same fields.
 */
final class CredentialsImpl extends LoginState.Credentials {
    private final String username;
    private final String password;
    private final boolean remember;

    CredentialsImpl(String username, String password, boolean remember) {
        this.username = username;
        this.password = password;
        this.remember = remember;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean isRemember() {
        return remember;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoginState.Credentials)) {
            return false;
        }
        LoginState.Credentials that = (LoginState.Credentials) o;
        return Objects.equals(username, that.getUsername())
                && Objects.equals(password, that.getPassword())
                && remember == that.isRemember();
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, remember);
    }
}
