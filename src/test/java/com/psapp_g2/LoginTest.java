/*
 * Tests FullLoginActivity against the test server: right and wrong passwords, remembered data,
 * per-centre texts, empty fields, devinfo, no network and the passport-centre picker. useCentre
 * fetches a centre's configuration and saves it to "AppPrefs", so an activity built afterwards
 * finds its centre. login fills both fields and clicks btn_entrar. Tests read AppSession's static
 * fields, such as currentUser and installationId, after a login.
 */
package com.psapp_g2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.session.AppSession;
import app.session.AppUtils;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;
import model.AppConfig;
import network.HttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class LoginTest extends ServerTestBase {

    /** Saves the centre's configuration as the server gives it, as the start-up download does. */
    static void useCentre(Context c, int id) throws Exception {
        // The URL joins url_api, ruta_generica and the configuration path, with version 0, the
        // centre id and the centre-scoped secret key.
        String r = HttpClient.get("https://" + c.getString(R.string.url_api) + c.getString(R.string.ruta_generica)
                + "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion=" + id
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, c).getSecretKey());
        AppConfig cfg = new AppConfig();
        // The "Configuracion" object passes through AppConfig. What is stored is AppConfig's own
        // toJson form, not the raw reply.
        cfg.fromJson(new JSONObject(r).getJSONObject("Configuracion"));
        c.getSharedPreferences("AppPrefs", 0).edit().putInt("IDInstalacion", id)
                .putString("DatosConfiguracion", cfg.toJson()).putBoolean("primeraVezHuella", false).commit();
    }

    /**
     * Stores the centre before setup(), so the activity starts with that centre already saved.
     */
    private FullLoginActivity open(int centre) throws Exception {
        useCentre(context, centre);
        return Robolectric.buildActivity(FullLoginActivity.class, new Intent(context, FullLoginActivity.class)).setup().get();
    }

    private static void login(FullLoginActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.usuario)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        a.findViewById(R.id.btn_entrar).performClick();
    }

    @Test
    public void rightPasswordOpensTheMenu() throws Exception {
        FullLoginActivity a = open(1201);
        login(a, "ana@correo.es", "ana123");
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(a).getComponent().getClassName());
        assertEquals(501, AppSession.currentUser.getId());
        assertTrue(a.isFinishing());
        String kept = prefs().getString("PassRecordado", ""); // kept, ciphered, with "Recordar mis datos" unticked
        assertFalse(kept, kept.isEmpty() || kept.contains("ana123"));
        // "+", "&", "#" and "=" reach the server as they were typed
        FullLoginActivity b = open(1201);
        login(b, "pablo+gym@correo.es", "p&b#l=o1");
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(b).getComponent().getClassName());
        assertEquals(504, AppSession.currentUser.getId());
    }

    @Test
    public void rememberedDataAreKeptCipheredAndLogInAtTheNextStart() throws Exception {
        FullLoginActivity a = open(1201);
        ((android.widget.CheckBox) a.findViewById(R.id.recordar)).setChecked(true);
        login(a, "ana@correo.es", "ana123");
        nextStarted(a);
        String kept = prefs().getString("PassRecordado", "");
        assertFalse(kept, kept.isEmpty() || kept.contains("ana123"));
        // currentUser is cleared, so id 501 can only come back from the login that
        // UnificadaActivity performs with the stored data.
        AppSession.currentUser = null;
        nextStarted(Robolectric.buildActivity(UnificadaActivity.class).setup().get());
        assertEquals(501, AppSession.currentUser.getId());
    }

    @Test
    public void eachCentresTextsOnTheirOwnViews() throws Exception {
        for (int centre : new int[] {1201, 5272}) {
            // saveText stores each centre's strings file before opening. The link text then
            // differs: 1201 shows the forgotten-password text and 5272 the web entry.
            AppUtils.saveText(HttpClient.get("https://" + context.getString(R.string.url_api) + "/Personalizaciones/" + centre + "/Idiomas/strings.json"), 0, context);
            FullLoginActivity a = open(centre);
            String shown = ((TextView) a.findViewById(R.id.btn_entrar)).getText() + "|" + ((TextView) a.findViewById(R.id.recordar)).getText()
                    + "|" + ((TextView) a.findViewById(R.id.linkRecordarPass)).getText();
            assertEquals(centre == 1201 ? "Entrar|Recordar mis datos|¿Olvidaste tu contraseña?" : "Entrar|Recordar mis datos|Entrar por la web", shown);
        }
    }

    @Test
    public void emptyWrongOfflineAndDevinfo() throws Exception {
        FullLoginActivity a = open(1201);
        // Empty fields stop at validation, and each field gets the required-field error.
        login(a, "", "");
        assertEquals("Este campo es obligatorio", String.valueOf(((EditText) a.findViewById(R.id.usuario)).getError()));
        assertEquals("Este campo es obligatorio", String.valueOf(((EditText) a.findViewById(R.id.password)).getError()));

        // A wrong password shows a dialog, starts nothing and leaves currentUser null. The dialog
        // is dismissed before the next step.
        login(a, "ana@correo.es", "mala");
        waitUntil(() -> latestDialogText().contains("No se ha podido iniciar sesión"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(AppSession.currentUser);
        ShadowDialog.getLatestDialog().dismiss();

        // devinfo/devinfo1 shows a dialog with the installation id and the package name.
        login(a, "devinfo", "devinfo1");
        assertTrue(latestDialogText(), latestDialogText().matches("(?s).*ID de instalación: ?1201.*"));
        assertTrue(latestDialogText().contains("Package: com.psapp_g2"));

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(a, "ana@correo.es", "ana123");
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passportCentrePickedByRegionOnAFreshStartThenLoginThere() throws Exception {
        AppSession.isPassport = true; // as AssetDownloadFragment sets it in a passport build (EsPasaporte)
        prefs().edit().putInt("IDInstalacion", 5272).apply();
        // The intent that UnificadaActivity starts is used to build the FullLoginActivity, so any
        // extras the passport start added reach it.
        Intent start = nextStarted(Robolectric.buildActivity(UnificadaActivity.class).setup().get());
        FullLoginActivity a = Robolectric.buildActivity(FullLoginActivity.class, start).setup().get();
        login(a, "marta@correo.es", "mala");
        // After the failed passport login, a dialog offers to try an individual centre. The
        // negative button is the one that leads to the centre list.
        waitUntil(() -> latestDialogText().contains("Intentar login en centro individual"));
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) first).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ListView lv = a.findViewById(R.id.centrosLV);
        waitUntil(() -> lv.getAdapter() != null);
        // items skips the first entry, so position 2 is Sevilla, which lists its one centre, and
        // position 1 picks it. The login is retried there and a new dialog appears. AppSession
        // then holds centre 5242 and its name.
        assertEquals("[Madrid, Sevilla, Valencia]", items(lv));
        lv.performItemClick(null, 2, 0);
        assertEquals("[FitZone Sevilla Nervión]", items(lv));
        lv.performItemClick(null, 1, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertTrue(latestDialogText().contains("No se ha podido iniciar sesión"));
        assertEquals(5242, AppSession.installationId);
        assertEquals("FitZone Sevilla Nervión", AppSession.installationName);
    }

    /**
     * Starts at position 1, leaving out the adapter's first entry, so only the rows after it are
     * compared.
     */
    private static String items(ListView lv) {
        ArrayList<Object> l = new ArrayList<>();
        for (int i = 1; i < lv.getAdapter().getCount(); i++) l.add(lv.getAdapter().getItem(i));
        return l.toString();
    }
}
