/*
 * Robolectric tests of the bonos screen against the stub server: the list of active bonos, the buy
 * list, and paying with credit, by card or for free. login() copies the app's start-up by
 * downloading the centre's configuration before AppSession.tryLogin. open(), buy(), options() and
 * choose() drive the screen and its dialogs, and nextForResult() checks that the payment screen is
 * started. Background work is awaited with waitUntil, and work queued on the UI thread is run with
 * shadowIdle.
 */
package com.psapp_g2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.BonosActivity;
import com.alralia.activity.TPVActivity;
import com.alralia.gestores.SecretKeyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.session.AppSession;
import model.AppConfig;
import model.TPVOperation;
import network.HttpClient;

public class BonosTest extends ServerTestBase {

    /** Logs in as the app does: the centre's configuration from the server, saved; then AppSession.tryLogin. */
    static void login(int centre, String email, String pass, int tpvMode) throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // The e-mail is saved under UsuarioRecordado before init, since tryLogin itself is given
        // only the password.
        c.getSharedPreferences("AppPrefs", 0).edit().putString("UsuarioRecordado", email).commit();
        AppSession.init(c);
        AppSession.installationId = centre;
        // The configuration request carries the centre's secret key, which SecretKeyManager
        // returns for this centre.
        String key = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, c).getSecretKey(centre);
        JSONObject cfg = new JSONObject(HttpClient.get("https://" + c.getString(R.string.url_api) + c.getString(R.string.ruta_generica)
                + "InstalacionesApp/GetConfiguracionInstalacionApp?idInstalacion=" + centre + "&versionConfiguracion=0&secretKey=" + key))
                .getJSONObject("Configuracion");
        // A tpvMode of 9 keeps the ModoTPV sent by the server; any other value overrides it, so
        // for example 0 writes ModoTPV 0 before the configuration is parsed and saved.
        if (tpvMode != 9) cfg.put("ModoTPV", tpvMode);
        AppConfig config = new AppConfig();
        config.fromJson(cfg);
        AppSession.saveConfig(config);
        // Fails the test at once if the login is refused, so the screen checks never run without a
        // session.
        assertTrue(AppSession.tryLogin(c, pass, true));
    }

    static BonosActivity open() {
        BonosActivity a = Robolectric.buildActivity(BonosActivity.class, new Intent()).setup().get();
        // Returns only once the progress bar is hidden, that is, after the first load of the
        // person's bonos.
        waitUntil(() -> a.findViewById(R.id.pb1).getVisibility() != View.VISIBLE);
        return a;
    }

    /** Taps "comprar" and then the row of the named bono; returns the dialog that opens. */
    static AlertDialog buy(BonosActivity a, String name) {
        a.findViewById(R.id.comprarBonoBT).performClick();
        // The buy list is an overlay inside the same activity, so the test waits for it to become
        // visible before looking for rows.
        waitUntil(() -> a.findViewById(R.id.anadirBonoDialog).getVisibility() == View.VISIBLE);
        RecyclerView rv = a.findViewById(R.id.recycler_view_comprar);
        // Rows arrive after a background request; waiting for the name keeps the loop from
        // scanning an empty RecyclerView.
        waitUntil(() -> textOf(rv).contains(name));
        for (int i = 0; i < rv.getChildCount(); i++)
            if (textOf(rv.getChildAt(i)).contains(name)) rv.getChildAt(i).performClick();
        // The dialog is posted to the main looper; idling first makes getLatestDialog return it
        // and not an older one.
        shadowIdle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void shadowIdle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    static String options(AlertDialog d) {
        ListAdapter ad = d.getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        // Joins the options with a trailing semicolon each, so two options give "Pagar con
        // tarjeta;Pagar con crédito;".
        for (int i = 0; i < ad.getCount(); i++) sb.append(ad.getItem(i)).append(';');
        return sb.toString();
    }

    static void choose(AlertDialog d, int which) {
        ListView lv = d.getListView();
        // Clicks the option at position which, passing the same value as its id; shadowIdle then
        // runs what the click posted.
        lv.performItemClick(null, which, which);
        shadowIdle();
    }

    @Test
    public void activeBonosOrTheEmptyMessage() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        BonosActivity a = open();
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        waitUntil(() -> textOf(rv).contains("6 de 10 sesiones"));
        assertTrue(textOf(rv).contains("Bono 10 baños piscina"));
        assertFalse(textOf(rv).contains("0 de 5 sesiones")); // the inactive one
        assertEquals(View.GONE, a.findViewById(R.id.noBonosDisponiblesTV).getVisibility());

        // This person at centre 5212 has no active bonos, so the empty label replaces the list.
        login(5212, "marta@correo.es", "marta123", 9);
        BonosActivity m = open();
        assertEquals(View.VISIBLE, m.findViewById(R.id.noBonosDisponiblesTV).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void buyListMethodsCreditThenRefusal() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        BonosActivity a = open();
        AlertDialog d = buy(a, "Bono 10 baños piscina");
        String list = textOf(a.findViewById(R.id.recycler_view_comprar));
        assertTrue(list.contains("Bono pádel 5 partidos") && list.contains("Clase de prueba"));
        assertFalse(list.contains("Bono familiar")); // another client type's
        assertEquals("Pagar con tarjeta;", options(d)); // 25 € > 20 € of credit, no PayPal
        d.dismiss();

        d = buy(a, "Bono pádel 5 partidos");
        assertEquals("Pagar con tarjeta;Pagar con crédito;", options(d));
        // Option 1 is credit. With 20 of credit and 7,50 left afterwards, the pádel bono cost
        // 12,50.
        choose(d, 1);
        waitUntil(() -> latestDialogText().contains("Bono comprado correctamente"));
        assertTrue(latestDialogText().contains("Crédito restante: 7,50"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowIdle();
        // Closing the success dialog hides the buy overlay and reloads the bonos, where the new 5
        // of 5 bono appears.
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.anadirBonoDialog).getVisibility());
        waitUntil(() -> textOf(a.findViewById(R.id.recycler_view)).contains("5 de 5 sesiones")); // reloaded

        d = buy(a, "Bono pádel 5 partidos"); // the list still offers the credit it was given
        choose(d, 1);
        // Credit is offered again, but 7,50 is below the 12,50 price, so the server refuses with
        // Crédito insuficiente.
        waitUntil(() -> latestDialogText().contains("No se ha podido comprar el bono"));
        assertTrue(latestDialogText().contains("Crédito insuficiente"));
    }

    @Test
    public void cardAndFreeGoToTPV() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        BonosActivity a = open();
        // Option 0 is the card. The payment screen gets tipoDePago 0 and a Resultado 0 operation
        // whose Url is the gateway's form.
        choose(buy(a, "Bono 10 baños piscina"), 0);
        Intent card = nextForResult(a);
        assertEquals(0, card.getIntExtra("tipoDePago", -9));
        TPVOperation op = card.getParcelableExtra("TPVOperacion");
        assertEquals(0, op.getResult());
        assertTrue(op.getUrl().endsWith("/pasarela/realizarPago"));

        AlertDialog confirm = buy(a, "Clase de prueba");
        // The free class shows a confirmation instead of payment options. Accepting it starts the
        // payment screen with tipoDePago 5 and Resultado 1, already paid.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle();
        Intent free = nextForResult(a);
        assertEquals(5, free.getIntExtra("tipoDePago", -9));
        assertEquals(1, ((TPVOperation) free.getParcelableExtra("TPVOperacion")).getResult());
        // back from the payment screen: the overlay closes, and back then leaves the screen
        shadowOf(a).receiveResult(free, android.app.Activity.RESULT_CANCELED, null);
        waitUntil(() -> a.findViewById(R.id.anadirBonoDialog).getVisibility() != View.VISIBLE);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aBuyListThatCouldNotBeHadIsAskedForAgain() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        BonosActivity a = open();
        // Points the host at localhost port 1, where no server is expected, so the first buy-list
        // request gets no answer and the no-connection toast shows.
        MenuTest.login(context, "localhost:1", 1201, 0, "ana@correo.es", null); // no server there
        a.findViewById(R.id.comprarBonoBT).performClick();
        waitUntil(() -> context.getString(R.string.SinConexionAlCentro).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        MenuTest.login(context, null, 1201, 0, "ana@correo.es", null);
        // After the host is switched back, a second tap must load the list, which shows that a
        // failed load is not kept.
        a.findViewById(R.id.comprarBonoBT).performClick();
        waitUntil(() -> textOf(a.findViewById(R.id.recycler_view_comprar)).contains("Bono pádel 5 partidos"));
    }

    static Intent nextForResult(BonosActivity a) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] r = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent it polled, so it can be returned
        // after the wait.
        waitUntil(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        assertEquals(1001, r[0].requestCode);
        assertEquals(TPVActivity.class.getName(), r[0].intent.getComponent().getClassName());
        return r[0].intent;
    }
}
