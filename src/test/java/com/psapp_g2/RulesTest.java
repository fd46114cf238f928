/*
 * Checks rules kept by the session and configuration code. The secret key is the SHA-256 of a
 * constant prefix plus the UTC date, with the installation id appended for the centre scope, and
 * the server refuses a centre key sent with another id or a previous day's key. AppSession.init
 * restores installation, version and configuration from preferences, and drops a broken saved
 * configuration. Region names are cut at the comma, deduplicated and sorted ignoring accents and
 * case. AppConfig is checked to come back unchanged through JSON and through a Parcel.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.os.Parcel;

import app.session.AppSession;
import com.alralia.gestores.SecretKeyManager;
import com.alralia.gestores.SecretKeyManager.KeyScope;
import data.ChainCentre;
import model.AppConfig;
import network.HttpClient;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

/** The secretKey and the server's check of it, AppSession's saved state and regions, AppConfig's round trips. */
public class RulesTest extends ServerTestBase {

    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 bytes, two digits per byte (byte 0x0a
     * gives "0a"), the form in which keys are compared.
     */
    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Calls the installation-check endpoint on the API host from resources, with the raw id and
     * key. Keys are hex, so they need no URL encoding. The result is the response body: JSON with
     * a Code, or the bare text KO.
     */
    private String ask(int id, String key) {
        return HttpClient.get("https://" + context.getString(R.string.url_api) + context.getString(R.string.ruta_generica)
                + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + id + "&secretKey=" + key);
    }

    @Test
    public void secretKeysAndTheServersRefusalOfAWrongOne() throws Exception {
        // Today's key material is the constant prefix followed by the UTC date as eight yyyyMMdd
        // digits, so the expected key changes at UTC midnight, not local midnight.
        String base = "centros-standin-2026" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        String generic = new SecretKeyManager(context).getSecretKey();
        assertEquals(sha256(base), generic);
        assertEquals(generic, new SecretKeyManager(KeyScope.Generica, context).getSecretKey(1201));
        // With an installation id, the id's digits are appended before hashing, so centre 1201
        // hashes base + "1201".
        String centre = new SecretKeyManager(KeyScope.EspecificaCentro, context).getSecretKey(1201);
        assertEquals(sha256(base + "1201"), centre);
        // Without an id, the centre scope falls back to the generic key.
        assertEquals(generic, new SecretKeyManager(KeyScope.EspecificaCentro, context).getSecretKey());

        // The server answers JSON with Code 100 for both key forms for 1201. It answers plain KO
        // for a centre key sent with id 1300, and for a key built from the previous UTC day.
        assertEquals(100, new JSONObject(ask(1201, generic)).getInt("Code"));
        assertEquals(100, new JSONObject(ask(1201, centre)).getInt("Code"));
        assertEquals("KO", ask(1300, centre));
        String yesterday = sha256("centros-standin-2026"
                + LocalDate.now(ZoneOffset.UTC).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        assertEquals("KO", ask(1201, yesterday));
    }

    private static AppConfig config(String json) throws Exception {
        AppConfig c = new AppConfig();
        c.fromJson(new JSONObject(json));
        return c;
    }

    @Test
    public void appSessionInitFromSavedPreferencesAndSaveConfig() throws Exception {
        AppSession.init(context);   // nothing saved: the app's own API host
        assertEquals(context.getString(R.string.url_api), AppSession.appConfig.getHost());
        assertEquals(-1, AppSession.installationId);
        assertEquals("0", AppSession.configVersion);

        // saveConfig takes the version from the config and writes it under VersionConfiguracion.
        // The installation id and name are written to preferences separately on the next line.
        AppSession.saveConfig(config("{\"Dominio\":\"centro.example:9\",\"IdInstalacion\":1201,\"Nombre\":\"Las Encinas\",\"Version\":7}"));
        assertEquals("7", AppSession.configVersion);
        assertEquals("7", prefs().getString("VersionConfiguracion", null));
        prefs().edit().putInt("IDInstalacion", 1201).putString("NombreInstalacion", "Las Encinas").commit();
        // resetApp clears the static session fields but not preferences, so init has to rebuild
        // everything from what was saved.
        resetApp();
        AppSession.init(context);
        assertEquals(1201, AppSession.installationId);
        assertEquals("Las Encinas", AppSession.installationName);
        assertEquals("7", AppSession.configVersion);
        assertEquals("centro.example:9", AppSession.appConfig.getHost());
        assertEquals("Las Encinas", AppSession.appConfig.getAppName());

        prefs().edit().putString("DatosConfiguracion", "{roto").commit();
        resetApp();
        AppSession.init(context);
        assertEquals("0", AppSession.configVersion);   // a broken saved configuration is downloaded again
    }

    private static ChainCentre centre(String region) {
        ChainCentre a = new ChainCentre();
        a.region = region;
        return a;
    }

    @Test
    public void sortedRegionsAreDeduplicatedAndIgnoreAccentsAndCase() {
        // An empty centre list gives null, not an empty list.
        AppSession.chainCentres = new ArrayList<>();
        assertNull(AppSession.getSortedRegionNames());
        // Each region keeps the part before its comma. The three Sevilla entries collapse to one,
        // Ávila sorts first as if unaccented, and lower-case madrid falls between Barcelona and
        // Sevilla.
        AppSession.chainCentres = Arrays.asList(centre("Sevilla, Andalucía"), centre("Zamora"), centre("Sevilla, Andalucía"),
                centre("Ávila, Castilla y León"), centre("madrid"), centre("Barcelona, Cataluña"), centre("Sevilla"));
        assertEquals(Arrays.asList("Ávila", "Barcelona", "madrid", "Sevilla", "Zamora"), AppSession.getSortedRegionNames());
    }

    /**
     * Joins every getter into one string, so a whole AppConfig compares in a single assertion. The
     * four version lists are concatenated without separators, and colours print as ARGB hex.
     */
    private static String sum(AppConfig a) {
        return String.join("|", a.getHost(), "" + a.getInstallationId(), a.getAppName(), "" + a.getConfigVersion(), "" + a.getChainId(),
                "" + a.isChainLoginEnabled(), "" + a.getTpvMode(), a.getRegisterUrl(), a.getLoginUrl(), a.getWelcomeText(),
                a.getFirstTimeText(), "" + a.getImageVersions() + a.getStringsVersions() + a.getIconVersions() + a.getPhotoVersions(),
                Integer.toHexString(a.getTextColor()), Integer.toHexString(a.getBackgroundColor()), Integer.toHexString(a.getTitleColor()),
                Integer.toHexString(a.getLinkColor()), Integer.toHexString(a.getButtonColor()), Integer.toHexString(a.getButtonTextColor()),
                Integer.toHexString(a.getHeaderTextColor()), Integer.toHexString(a.getColorPrincipal()), Integer.toHexString(a.getColorSecundario()));
    }

    @Test
    public void appConfigJsonAndParcelRoundTrips() throws Exception {
        // URL_RecordarCotnraseña is the key exactly as the config reads it. No getter for it is
        // used in sum, so its round trip is checked on the JSON further down.
        AppConfig c = config("{\"Dominio\":\"c.example\",\"IdInstalacion\":5272,\"Nombre\":\"FitZone\",\"Version\":3,\"IdCadena\":52,"
                + "\"LoginCadena\":true,\"ModoTPV\":-1,\"URL_DarDeAlta\":\"https://a\",\"URL_RecordarCotnraseña\":\"https://r\","
                + "\"URL_Login\":\"https://l\",\"TextoBienvenida\":\"Hola\",\"TextoPrimeraVez\":\"Primera\","
                + "\"VersionesImagenes\":[\"2\",\"0\"],\"VersionesTextos\":[\"4\"],\"VersionesIconos\":[\"1\"],\"VersionesFotos\":[\"9\"],"
                + "\"ColorTexto\":\"#112233\",\"ColorFondo\":\"80445566\",\"ColorBoton\":\"rojo\",\"ColorPrincipal\":\"#0a0b0c\"}");
        // 6 hex digits: opaque; 8: with alpha; unreadable (ColorBoton) or absent: the default stays
        assertEquals("c.example|5272|FitZone|3|52|true|-1|https://a|https://l|Hola|Primera|[2, 0][4][1][9]|ff112233|80445566|ff0d47a1|"
                + "ff0d47a1|ffffffff|ff0d47a1|ffffffff|ff0a0b0c|ffffffff", sum(c));

        // toJson followed by fromJson must reproduce both the getters and the identical JSON text,
        // which also pins the key order toJson writes.
        String json = c.toJson();
        AppConfig back = config(json);
        assertEquals(sum(c), sum(back));
        assertEquals(json, back.toJson());
        assertEquals("https://r", new JSONObject(json).getString("URL_RecordarCotnraseña"));

        // Rewinds the parcel before reading, and reads with AppConfig's class loader so its
        // creator can be found.
        Parcel p = Parcel.obtain();
        p.writeParcelable(c, 0);
        p.setDataPosition(0);
        AppConfig fromParcel = p.readParcelable(AppConfig.class.getClassLoader());
        p.recycle();
        assertEquals(sum(c), sum(fromParcel));
        assertEquals(json, fromParcel.toJson());
    }
}
