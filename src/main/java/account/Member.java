package account;

import org.json.JSONObject;

/**
 * La persona que ha iniciado sesion (objeto "Persona" de la respuesta de login).
 */
public class Member {
    private int id;
    public int installationId;
    private String email;
    private String primaryLogin;
    private String secondaryLogin;
    private String defaultLogin;
    private Center center;

    /** El centro (tipo de cliente) de la persona: {"Codigo": n}. */
    public static class Center {
        private int code;

        public Center(JSONObject json) {
            code = json.optInt("Codigo", 0);
        }

        public int getCode() { return code; }
    }

    public Member(JSONObject json) {
        id = json.optInt("IdPersona", 0);
        installationId = json.optInt("IdInstalacion", 0);
        email = json.optString("Email", "");
        primaryLogin = json.optString("LoginPrincipal", "");
        secondaryLogin = json.optString("LoginSecundario", "");
        defaultLogin = json.optString("LoginPorDefecto", "");
        JSONObject centro = json.optJSONObject("Centro");
        center = new Center(centro != null ? centro : new JSONObject());
    }

    public int getId() { return id; }
    public int getInstallationId() { return installationId; }
    public String getEmail() { return email; }
    public String getPrimaryLogin() { return primaryLogin; }
    public String getSecondaryLogin() { return secondaryLogin; }
    public String getDefaultLogin() { return defaultLogin; }
    public Center getCenter() { return center; }
}
