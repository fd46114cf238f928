/*
 * Robolectric tests of the centre search. The flow goes from provinces to the chosen province's
 * centres, and the picked centre is handed to UnificadaActivity, which downloads its
 * configuration. The helpers read the list through its adapter, tap an item by its value, and
 * start the search with the cargarCentros action. The tests check that the stored installation id
 * changes only after the server accepts the new centre, and that without the action the screen
 * offers login and search instead.
 */
package com.psapp_g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.config.CodeEntryFragment;
import app.session.AppSession;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CentreSearchTest extends ServerTestBase {

    private static List<Object> items(ListView l) {
        List<Object> r = new ArrayList<>();
        ListAdapter ad = l.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) r.add(ad.getItem(i));
        return r;
    }

    private static void tap(ListView l, Object item) {
        // Finds the row with the adapter items' equals, so the item has to be in the list.
        // performItemClick gets a real row view built by the adapter.
        int pos = items(l).indexOf(item);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        // Idling the main looper lets the list refill before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ProvisportGenericaActivity search() {
        Intent i = new Intent(context, ProvisportGenericaActivity.class).putExtra("action", "cargarCentros");
        return Robolectric.buildActivity(ProvisportGenericaActivity.class, i).setup().get();
    }

    @Test
    public void provincesThenCentresThenThePickedCentreIsDownloaded() {
        // Storing 5272 first lets the test see that picking another centre does not overwrite it
        // too early.
        prefs().edit().putInt("IDInstalacion", 5272).apply();
        ProvisportGenericaActivity a = search();
        ListView l = a.findViewById(R.id.lista_centros);
        TextView title = a.findViewById(R.id.titulo_generica);
        assertEquals(View.GONE, a.findViewById(R.id.btn_entrar_generica).getVisibility());
        // The adapter is set only once the provinces arrive from the server.
        waitUntil(() -> l.getAdapter() != null);
        assertEquals(Arrays.asList("Madrid", "Sevilla", "Toledo", "Valencia"), items(l));
        assertEquals(context.getString(R.string.elige_provincia), title.getText().toString());
        tap(l, "Madrid");
        assertEquals(Arrays.asList("FitZone Madrid Centro", "Gimnasio Sierra Norte"), items(l));
        assertEquals(context.getString(R.string.elige_centro), title.getText().toString());
        // Back from the centre list returns to the four provinces instead of leaving the screen.
        a.onBackPressed();
        assertEquals(4, items(l).size());
        tap(l, "Toledo");
        tap(l, "Polideportivo Las Encinas");
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(UnificadaActivity.class.getName(), start.getComponent().getClassName());
        // UnificadaActivity is started with a cleared task, and the search screen finishes itself.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        assertEquals(5272, prefs().getInt("IDInstalacion", -1)); // stored once the server accepts it
        // Building UnificadaActivity from that intent downloads the picked centre. Only then is
        // IDInstalacion set to 1201 and the home screen started.
        UnificadaActivity u = Robolectric.buildActivity(UnificadaActivity.class, start).setup().get();
        Intent home = nextStarted(u);
        assertEquals(1201, prefs().getInt("IDInstalacion", -1));
        assertEquals(1201, AppSession.appConfig.getInstallationId());
        assertEquals(ProvisportGenericaActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void aCentreOutOfServiceIsRefusedAndNotStored() {
        prefs().edit().putInt("IDInstalacion", 1201).apply();
        ProvisportGenericaActivity a = search();
        ListView l = a.findViewById(R.id.lista_centros);
        waitUntil(() -> l.getAdapter() != null);
        tap(l, "Madrid");
        tap(l, "Gimnasio Sierra Norte");
        // The picked centre is out of service, so the dialog shows, code entry stays, and the
        // stored 1201 is kept.
        UnificadaActivity u = Robolectric.buildActivity(UnificadaActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitUntil(() -> latestDialogText().contains(context.getString(R.string.servicio_no_disponible_largo)));
        assertTrue(u.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
        assertEquals(1201, prefs().getInt("IDInstalacion", -1));
        // A fresh UnificadaActivity with no intent goes straight to the home screen of the stored
        // centre 1201, so the refused centre left nothing behind.
        UnificadaActivity next = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        assertEquals(ProvisportGenericaActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        assertEquals(1201, AppSession.appConfig.getInstallationId());
    }

    @Test
    public void withoutTheActionItOffersLoginAndTheSearch() {
        ProvisportGenericaActivity a = Robolectric.buildActivity(ProvisportGenericaActivity.class).setup().get();
        a.findViewById(R.id.btn_entrar_generica).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_buscar_centro).performClick();
        assertEquals("cargarCentros", shadowOf(a).getNextStartedActivity().getStringExtra("action"));
        // Without the cargarCentros action no list is loaded: a second later the adapter is still
        // null.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(((ListView) a.findViewById(R.id.lista_centros)).getAdapter());
    }
}
