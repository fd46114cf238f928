package app.auth;

import java.util.Objects;

import app.model.UserRole;

/**
 * The value behind LoginState.UserProfile.create: equal to another profile with the same fields.
 */
final class UserProfileImpl extends LoginState.UserProfile {
    private final String userId;
    private final String avatarUrl;
    private final String displayName;
    private final String locale;
    private final int level;
    private final UserRole role;

    UserProfileImpl(String userId, String avatarUrl, String displayName, String locale, int level, UserRole role) {
        this.userId = userId;
        this.avatarUrl = avatarUrl;
        this.displayName = displayName;
        this.locale = locale;
        this.level = level;
        this.role = role;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public UserRole getRole() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoginState.UserProfile)) {
            return false;
        }
        LoginState.UserProfile that = (LoginState.UserProfile) o;
        return Objects.equals(userId, that.getUserId())
                && Objects.equals(avatarUrl, that.getAvatarUrl())
                && Objects.equals(displayName, that.getDisplayName())
                && Objects.equals(locale, that.getLocale())
                && level == that.getLevel()
                && role == that.getRole();
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, avatarUrl, displayName, locale, level, role);
    }
}
