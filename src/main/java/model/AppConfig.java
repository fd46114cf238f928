/*
 * Holds a centre's settings and converts them between the server's JSON, a saved JSON string and a
 * Parcel. fromJson overlays only the keys present, so it can be applied over the defaults or over
 * an earlier configuration. toJson writes the same keys back, with colours as eight-digit text
 * that readColor reads unchanged, so toJson followed by fromJson restores every field. The Parcel
 * form is just that JSON string. Getters return the stored fields directly, and the list getters
 * return the live lists.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuracion del centro: el objeto "Configuracion" de GetConfiguracionInstalacionApp.
 * Se guarda en las preferencias como toJson() y se relee con fromJson(); los campos que
 * el centro no envia se quedan con los valores por defecto (colores legibles).
 */
public class AppConfig implements Parcelable {

    /**
     * Empty until Dominio or setApiUrl supplies a value; fromJson may instead borrow the session
     * configuration's host.
     */
    private String host = "";
    private int installationId;
    private String name = "";
    private int configVersion;
    private int chainId;
    private boolean chainLoginEnabled;
    private int tpvMode;
    private String registerUrl = "";
    private String passwordReminderUrl = "";
    private String loginUrl = "";
    private String welcomeText = "";
    private String firstTimeText = "";
    /**
     * Filled from the four Versiones* arrays; readList replaces each list whole rather than
     * merging.
     */
    private ArrayList<String> imageVersions = new ArrayList<>();
    private ArrayList<String> stringsVersions = new ArrayList<>();
    private ArrayList<String> iconVersions = new ArrayList<>();
    private ArrayList<String> photoVersions = new ArrayList<>();

    /**
     * Fully opaque ARGB defaults, kept when the centre sends no colour or an unreadable one.
     */
    private int textColor = 0xFFFFFFFF;
    private int backgroundColor = 0xFF0D47A1;
    private int titleColor = 0xFF0D47A1;
    private int linkColor = 0xFF0D47A1;
    private int buttonColor = 0xFFFFFFFF;
    private int buttonTextColor = 0xFF0D47A1;
    private int headerTextColor = 0xFFFFFFFF;
    private int colorPrincipal = 0xFF0D47A1;
    private int colorSecundario = 0xFFFFFFFF;

    public AppConfig() {
    }

    // Lee la configuracion; las claves ausentes conservan el valor actual.
    public void fromJson(JSONObject json) {
        // optString falls back to the current host only when Dominio is absent; a Dominio sent as
        // empty text stays empty and triggers the borrow on the next line, whose != this check
        // keeps the session's own configuration from copying its empty host onto itself.
        host = json.optString("Dominio", host);
        // Sin dominio se usa el host de la API de la configuracion en curso (url_api).
        if (host.isEmpty() && AppSession.appConfig != null && AppSession.appConfig != this) host = AppSession.appConfig.getHost();
        // optInt and optBoolean use the current value as fallback, so each missing key leaves its
        // field unchanged.
        installationId = json.optInt("IdInstalacion", installationId);
        name = json.optString("Nombre", name);
        configVersion = json.optInt("Version", configVersion);
        chainId = json.optInt("IdCadena", chainId);
        chainLoginEnabled = json.optBoolean("LoginCadena", chainLoginEnabled);
        tpvMode = json.optInt("ModoTPV", tpvMode);
        registerUrl = json.optString("URL_DarDeAlta", registerUrl);
        // This key text must stay identical to the one toJson writes, or a saved configuration
        // would lose this URL when read back.
        passwordReminderUrl = json.optString("URL_RecordarCotnrase\u00f1a", passwordReminderUrl);
        loginUrl = json.optString("URL_Login", loginUrl);
        welcomeText = json.optString("TextoBienvenida", welcomeText);
        firstTimeText = json.optString("TextoPrimeraVez", firstTimeText);
        imageVersions = readList(json, "VersionesImagenes", imageVersions);
        stringsVersions = readList(json, "VersionesTextos", stringsVersions);
        iconVersions = readList(json, "VersionesIconos", iconVersions);
        photoVersions = readList(json, "VersionesFotos", photoVersions);
        textColor = readColor(json, "ColorTexto", textColor);
        backgroundColor = readColor(json, "ColorFondo", backgroundColor);
        titleColor = readColor(json, "ColorTitulo", titleColor);
        linkColor = readColor(json, "ColorEnlace", linkColor);
        buttonColor = readColor(json, "ColorBoton", buttonColor);
        buttonTextColor = readColor(json, "ColorTextoBoton", buttonTextColor);
        headerTextColor = readColor(json, "ColorTextoCabecera", headerTextColor);
        colorPrincipal = readColor(json, "ColorPrincipal", colorPrincipal);
        colorSecundario = readColor(json, "ColorSecundario", colorSecundario);
    }

    // Texto JSON con las mismas claves que lee fromJson.
    public String toJson() {
        // The checked JSONException is rethrown unchecked, so toJson declares no exception.
        JSONObject json = new JSONObject();
        try {
            json.put("Dominio", host);
            json.put("IdInstalacion", installationId);
            json.put("Nombre", name);
            json.put("Version", configVersion);
            json.put("IdCadena", chainId);
            json.put("LoginCadena", chainLoginEnabled);
            json.put("ModoTPV", tpvMode);
            json.put("URL_DarDeAlta", registerUrl);
            json.put("URL_RecordarCotnrase\u00f1a", passwordReminderUrl);
            json.put("URL_Login", loginUrl);
            json.put("TextoBienvenida", welcomeText);
            json.put("TextoPrimeraVez", firstTimeText);
            // Each list is written as a JSON array of strings, the shape readList reads back.
            json.put("VersionesImagenes", new JSONArray(imageVersions));
            json.put("VersionesTextos", new JSONArray(stringsVersions));
            json.put("VersionesIconos", new JSONArray(iconVersions));
            json.put("VersionesFotos", new JSONArray(photoVersions));
            // Colours are written with all eight digits so alpha is kept: the default 0xFF0D47A1
            // becomes "#FF0D47A1", which readColor parses back to the same int.
            json.put("ColorTexto", colorText(textColor));
            json.put("ColorFondo", colorText(backgroundColor));
            json.put("ColorTitulo", colorText(titleColor));
            json.put("ColorEnlace", colorText(linkColor));
            json.put("ColorBoton", colorText(buttonColor));
            json.put("ColorTextoBoton", colorText(buttonTextColor));
            json.put("ColorTextoCabecera", colorText(headerTextColor));
            json.put("ColorPrincipal", colorText(colorPrincipal));
            json.put("ColorSecundario", colorText(colorSecundario));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * A present array, even an empty one, replaces the list with a new one; a missing key or a
     * value that is not an array keeps the current list.
     */
    private static ArrayList<String> readList(JSONObject json, String key, ArrayList<String> current) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) return current;
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    // Colores como "#RRGGBB" o "#AARRGGBB"; un valor que no se puede leer deja el actual.
    private static int readColor(JSONObject json, String key, int current) {
        // A missing key yields empty text, which fails the length check below and keeps the
        // current colour.
        String value = json.optString(key, "").trim();
        if (value.startsWith("#")) value = value.substring(1);
        // Only 6 or 8 characters pass after the optional '#'; "#FFF" or "red" keeps the current
        // colour, and non-hex characters fail the parse and keep it too.
        if (value.length() != 6 && value.length() != 8) return current;
        try {
            // Parsed as a long so eight digits with a high alpha byte do not overflow. Example:
            // "1565C0" has six digits and gets alpha FF, giving 0xFF1565C0; "801565C0" is taken as
            // is and cast to the int 0x801565C0.
            long rgb = Long.parseLong(value, 16);
            return value.length() == 6 ? (int) (0xFF000000L | rgb) : (int) rgb;
        } catch (NumberFormatException e) {
            return current;
        }
    }

    /**
     * %08X prints all 32 bits of the int as eight uppercase hex digits, including the alpha byte
     * of a negative value.
     */
    private static String colorText(int color) {
        return String.format("#%08X", color);
    }

    public String getHost() { return host; }
    /**
     * Sets the same field that Dominio fills, so getHost and toJson return this value afterwards.
     */
    public void setApiUrl(String apiUrl) { host = apiUrl; }

    // Una app independiente queda fijada a su instalacion y a su cadena.
    public void setIndependentApp(int id) { installationId = id; }
    public void setIndependentChainApp(int id) { chainId = id; }

    public int getInstallationId() { return installationId; }
    public void setInstallationId(int id) { installationId = id; }

    public String getAppName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getConfigVersion() { return configVersion; }

    public int getChainId() { return chainId; }
    /**
     * A chainId of 0, the default, counts as no chain.
     */
    public boolean hasChain() { return chainId > 0; }
    public boolean isChainLoginEnabled() { return chainLoginEnabled; }

    public int getTpvMode() { return tpvMode; }

    public String getRegisterUrl() { return registerUrl; }
    public String getLoginUrl() { return loginUrl; }
    public String getWelcomeText() { return welcomeText; }
    public String getFirstTimeText() { return firstTimeText; }

    /**
     * The list getters return the stored list itself, so a caller's changes alter this
     * configuration and what toJson writes.
     */
    public ArrayList<String> getImageVersions() { return imageVersions; }
    public void setImageVersions(ArrayList<String> versions) { imageVersions = versions; }
    public List<String> getStringsVersions() { return stringsVersions; }
    /**
     * Replaces all strings versions with just the given one.
     */
    public void setStringsVersion(String version) {
        stringsVersions = new ArrayList<>();
        stringsVersions.add(version);
    }
    public ArrayList<String> getIconVersions() { return iconVersions; }
    public ArrayList<String> getPhotoVersions() { return photoVersions; }

    public int getTextColor() { return textColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public int getTitleColor() { return titleColor; }
    public int getLinkColor() { return linkColor; }
    public int getButtonColor() { return buttonColor; }
    public int getButtonTextColor() { return buttonTextColor; }
    public int getHeaderTextColor() { return headerTextColor; }
    public int getColorPrincipal() { return colorPrincipal; }
    public int getColorSecundario() { return colorSecundario; }

    // Parcelable: se pasa como argumento "conf" a AssetDownloadFragment.

    // Viaja como su texto JSON; el dominio se copia tal cual (fromJson lo rellenaria si viniera vacio).
    protected AppConfig(Parcel in) {
        try {
            // Reads the single string that writeToParcel wrote; malformed text surfaces as an
            // IllegalStateException.
            JSONObject json = new JSONObject(in.readString());
            fromJson(json);
            // getString finds Dominio because toJson always writes it, and this assignment undoes
            // any host that fromJson borrowed.
            host = json.getString("Dominio");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel; each one is built
     * through the Parcel constructor.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
