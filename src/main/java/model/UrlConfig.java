package model;

/** URLs de alta y de recordar contrasena del centro (AppSession.parseUrls). */
public class UrlConfig {
    public String signUpUrl;
    public String passwordReminderUrl;
}
