package app.model;

/**
 * The role of the logged-in user (LoginState.UserProfile.getRole()).
 */
public enum UserRole {
    USER
}
