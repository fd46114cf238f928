/*
 * Robolectric tests of the accesses screen against the stub server. They log in, open the
 * activity, and step between months with the two arrow images, reading each month's rows through
 * month(). Loading runs off the UI thread, so every step waits until the month label reads the
 * expected text and the progress bar is hidden. Further tests cover a chain centre and three
 * failing answers, each checked through its toast.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.activity.AccesosActivity;

import app.session.AppSession;
import data.ChainInfo;
import model.LoginResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccesosTest extends ServerTestBase {

    private AccesosActivity open() {
        return Robolectric.buildActivity(AccesosActivity.class, new Intent(context, AccesosActivity.class)).setup().get();
    }

    /** Waits for the label to show the month, then returns the list's rows' text ("" when the list is hidden). */
    private static String month(AccesosActivity a, String label) {
        TextView dia = a.findViewById(R.id.dia);
        // Both conditions are needed, because the label alone does not prove that the month's rows
        // have finished loading.
        waitUntil(() -> dia.getText().toString().equals(label) && a.findViewById(R.id.pb1).getVisibility() != View.VISIBLE);
        ListView list = a.findViewById(R.id.listView1);
        if (list.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        // Builds every row's view from the adapter instead of reading the on-screen children, so
        // rows outside the visible area are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(textOf(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    @Test
    public void latestMonthThenPreviousAndNextMonths() throws Exception {
        MenuTest.login(context, null, 1201, 0, "ana@correo.es", "ana123");
        AccesosActivity a = open();
        // The screen opens on December 2026, which is the latest month with accesses for this
        // person.
        String dec = month(a, "Diciembre-2026");
        assertEquals("Día\nHora\nZona\n", textOf((View) a.findViewById(R.id.dia1).getParent())); // the rows' columns
        assertTrue(dec, dec.contains("01/12/2026") && dec.contains("08:10") && dec.contains("10/12/2026") && !dec.contains("/11/"));
        // imageView1 steps one month back and imageView2 one month forward.
        View left = a.findViewById(R.id.imageView1), right = a.findViewById(R.id.imageView2);
        left.performClick();
        assertTrue(month(a, "Noviembre-2026").contains("Bono sin sesiones"));
        left.performClick();
        month(a, "Octubre-2026");
        left.performClick();
        assertEquals("", month(a, "Septiembre-2026")); // no accesses: the label instead of the list
        assertEquals(View.VISIBLE, a.findViewById(R.id.noaccesos).getVisibility());
        right.performClick();
        assertTrue(month(a, "Octubre-2026").contains("02/10/2026"));
        assertEquals(View.GONE, a.findViewById(R.id.noaccesos).getVisibility());
        // the year turns over: December 2026 → January 2027 (asked for; the server has none)
        right.performClick();
        month(a, "Noviembre-2026");
        right.performClick();
        month(a, "Diciembre-2026");
        right.performClick();
        // Stepping forward from December has to ask for January of the next year; with no accesses
        // there, the list hides and month() returns empty text.
        assertEquals("", month(a, "Enero-2027"));
    }

    @Test
    public void chainCentreStillAsksForThePersonsOwnAccesses() throws Exception {
        MenuTest.login(context, null, 5272, 7, "luis@correo.es", "luis123");
        // A selected chain installation that differs from the login centre must not change whose
        // accesses are requested. The person's own November rows, including another centre's name,
        // still show.
        AppSession.selectedChain = new ChainInfo();
        AppSession.selectedChain.installationId = 5212;
        String nov = month(open(), "Noviembre-2026");
        assertTrue(nov, nov.contains("FitZone Valencia Puerto") && nov.contains("12/11/2026"));
    }

    @Test
    public void brokenAnswersShowTheirMessages() throws Exception {
        // a person the server does not know: it answers "null"
        MenuTest.login(context, null, 1201, 0, "x@correo.es", null);
        // Replaces the logged-in member with person 999, built through LoginResponse so that the
        // Member comes from JSON exactly as it does on login.
        AppSession.currentUser = new LoginResponse("{\"Exito\":true,\"Persona\":{\"IdPersona\":999}}").member;
        AccesosActivity a = open();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.problemaRespuestaServidor), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.imageView1).performClick(); // no month yet to step from: nothing happens
        // The label staying empty shows that the click started no load.
        assertEquals("", ((TextView) a.findViewById(R.id.dia)).getText().toString());
        // an answer that is not the accesses' JSON (an HTML page)
        ShadowToast.reset();
        MenuTest.login(context, null, 1201, 0, "ana@correo.es", "ana123");
        // The second login points the host at the stub server's URL_KO page. Its HTML answer must
        // produce the contacte_centro_accesos toast and leave no month shown.
        MenuTest.login(context, "localhost:" + System.getProperty("stubserver.port") + "/portal/Movil/URL_KO.aspx?x=", 1201, 0, "ana@correo.es", null);
        a = open();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.contacte_centro_accesos), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) a.findViewById(R.id.dia)).getText().toString());
        // no answer at all
        ShadowToast.reset();
        // Port 1 on localhost is expected to have no listener, so the request gets no answer and
        // the no-connection toast must show.
        MenuTest.login(context, "localhost:1", 1201, 0, "ana@correo.es", null);
        open();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.SinConexionAlCentro), ShadowToast.getTextOfLatestToast());
    }
}
