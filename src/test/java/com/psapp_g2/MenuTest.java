/*
 * Tests MenuCenterActivity: the server menu in its grid, the intents started by entry taps,
 * push-token registration, chain centres, the return to login with no person, and the no-server
 * back and options behaviour. login stores a small configuration through AppSession and logs in
 * when a password is given. menu waits for the expected number of entries and lays the grid out.
 * tap clicks the row with a given text. A second login call replaces the saved configuration and
 * the remembered email.
 */
package com.psapp_g2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.BonosActivity;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.WebViewActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import app.session.AppSession;
import model.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends ServerTestBase {

    /** Saves the centre's configuration (host given or url_api) and logs the person in through AppSession.tryLogin. */
    static void login(Context c, String host, int centre, int chain, String email, String pass) throws Exception {
        AppSession.init(c);
        AppSession.setInstallationId(centre);
        AppConfig cfg = new AppConfig();
        // Only domain, centre, name and chain are set. LoginCadena is true exactly when the chain
        // id is above zero.
        cfg.fromJson(new JSONObject().put("Dominio", host != null ? host : c.getString(R.string.url_api))
                .put("IdInstalacion", centre).put("Nombre", "Centro").put("IdCadena", chain).put("LoginCadena", chain > 0));
        AppSession.saveConfig(cfg);
        // The email is stored as UsuarioRecordado before tryLogin, which receives only the
        // password.
        c.getSharedPreferences("AppPrefs", 0).edit().putString("UsuarioRecordado", email).commit();
        // A null password skips the login, leaving the configuration saved with no person logged
        // in.
        if (pass != null) assertTrue(AppSession.tryLogin(c, pass, true));
    }

    private MenuCenterActivity menu(int entries) {
        MenuCenterActivity a = Robolectric.buildActivity(MenuCenterActivity.class, new Intent(context, MenuCenterActivity.class)).setup().get();
        GridView g = a.findViewById(R.id.gridView1);
        // Waits until the adapter exists and reports the expected count. It then measures and lays
        // the grid out at 1080 by 4000, so the grid has a size before rows are clicked.
        waitUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == entries);
        g.measure(0, 0);
        g.layout(0, 0, 1080, 4000);
        return a;
    }

    private static Intent tap(MenuCenterActivity a, String name) {
        GridView g = a.findViewById(R.id.gridView1);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, and every row whose trimmed text equals the
            // name is clicked. nextStarted then returns the intent the click started.
            android.view.View row = g.getAdapter().getView(i, null, g);
            if (textOf(row).trim().equals(name)) row.performClick();
        }
        return nextStarted(a);
    }

    @Test
    public void serverMenuInGridOpensEntriesAndSendsPushToken() throws Exception {
        login(context, null, 1201, 0, "ana@correo.es", "ana123");
        MenuCenterActivity a = menu(4);
        String grid = textOf(a.findViewById(R.id.gridView1));
        assertTrue(grid, grid.contains("Accesos") && grid.contains("Bonos") && grid.contains("Reservas") && grid.contains("Noticias"));
        // Four entries are expected: the four named above.
        assertFalse(grid.contains("Partidos")); // inactive entry left out
        assertEquals(AccesosActivity.class.getName(), tap(a, "Accesos").getComponent().getClassName());
        assertEquals(BonosActivity.class.getName(), tap(a, "Bonos").getComponent().getClassName());
        Intent web = tap(a, "Reservas");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Web entries carry tipoRedireccion and the target in "ir". Here that is 4 with a portal
        // URL ending in the centre id; the chain test below gets 3 with "aplifit".
        assertEquals(4, web.getIntExtra("tipoRedireccion", -1));
        assertTrue(web.getStringExtra("ir").endsWith("/portal/reservas?idInstalacion=1201"));
        // the push token is registered and remembered for the person, so it is not sent again
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token is stored under "tokenFireBase" followed by the person id, 501.
        waitUntil(() -> token.equals(prefs().getString("tokenFireBase501", "")));
        assertNull(AppSession.chainCentres); // no chain: no passport centres asked for
    }

    @Test
    public void chainCentresGetFixedEntriesAndPassportCentres() throws Exception {
        login(context, null, 5272, 7, "luis@correo.es", "luis123");
        MenuCenterActivity a = menu(5);
        String grid = textOf(a.findViewById(R.id.gridView1));
        // "Clases" comes without "activo": it is shown too
        assertTrue(grid, grid.contains("Mis accesos") && grid.contains("Clases") && grid.contains("Sala Fitness") && grid.contains("Sala Cycling"));
        assertFalse(grid.contains("MyWellness"));
        Intent web = tap(a, "Sala Cycling");
        assertEquals(3, web.getIntExtra("tipoRedireccion", -1));
        assertEquals("aplifit", web.getStringExtra("ir"));
        // The chain centres are filled in later, so the test waits for them. Each entry appends
        // name, id and ';' in list order.
        waitUntil(() -> AppSession.chainCentres != null);
        StringBuilder names = new StringBuilder();
        for (data.ChainCentre c : AppSession.chainCentres) names.append(c.name).append(c.id).append(';');
        assertEquals("FitZone Madrid Centro5272;FitZone Sevilla Nervión5242;FitZone Valencia Puerto5212;", names.toString());

        // a special code (5212) gets MyWellness but not the fixed entries of 5272
        AppSession.partners = null;
        login(context, null, 5212, 7, "marta@correo.es", "marta123");
        // Centre 5212 must show four entries.
        grid = textOf(menu(4).findViewById(R.id.gridView1));
        assertTrue(grid, grid.contains("MyWellness") && !grid.contains("Sala Fitness"));
    }

    @Test
    public void noPersonGoesBackToLoginWithAutomaticLoginOff() throws Exception {
        login(context, null, 1201, 0, "ana@correo.es", null);
        prefs().edit().putBoolean("recordarAuto", true).commit();
        MenuCenterActivity a = Robolectric.buildActivity(MenuCenterActivity.class, new Intent(context, MenuCenterActivity.class)).setup().get();
        Intent next = nextStarted(a);
        assertEquals(FullLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen starts as a new task that clears the old one. The menu finishes, and
        // recordarAuto is written false.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("recordarAuto", true));
    }

    @Test
    public void noServerBackAsksBeforeExitAndOpcionesOpensSettings() throws Exception {
        login(context, null, 1201, 0, "ana@correo.es", "ana123");
        // Replaces the configuration, pointing the domain at localhost:1, without logging in
        // again.
        login(context, "localhost:1", 1201, 0, "ana@correo.es", null); // the centre's server unreachable
        MenuCenterActivity a = Robolectric.buildActivity(MenuCenterActivity.class, new Intent(context, MenuCenterActivity.class)).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.SinConexionAlCentro), ShadowToast.getTextOfLatestToast());

        // The first back press asks before exiting; the negative button closes the question and
        // keeps the activity. The second press with the positive button finishes it. Idling the
        // main looper lets each click's work run before the checks.
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.SeguroQuieresSalir), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // The options menu item opciones starts SettingsActivity, even after the activity has been
        // told to finish.
        assertTrue(shadowOf(a).clickMenuItem(R.id.opciones));
        assertEquals(SettingsActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
