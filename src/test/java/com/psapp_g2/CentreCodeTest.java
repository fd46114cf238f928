/*
 * Robolectric tests of the centre-code entry screen against the stub server. open() waits for
 * CodeEntryFragment and type() fills the four one-digit boxes. search() taps buscar, then waits
 * for either a new toast or a new dialog and returns the toast's text, or null for a dialog. The
 * tests cover a known code, a short code, unknown codes leading to the province question, refused
 * centres, and the manual search.
 */
package com.psapp_g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.config.CodeEntryFragment;
import app.session.AppSession;
import com.alralia.activity.InicialActivity;
import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CentreCodeTest extends ServerTestBase {

    private UnificadaActivity open() {
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
        return a;
    }

    private static void type(UnificadaActivity a, String code) {
        int[] ids = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // Each box gets one character and boxes past the code's end are cleared, so "12" fills
        // code1 and code2 and empties code3 and code4.
        for (int i = 0; i < 4; i++) ((EditText) a.findViewById(ids[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
    }

    /** Types the code and taps "buscar"; returns the toast shown for it (null for a dialog). */
    private String search(UnificadaActivity a, String code) {
        type(a, code);
        // The toast count and the latest dialog are taken before the tap, so the wait reacts only
        // to what this search shows.
        int toasts = ShadowToast.shownToastCount();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.search_code).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != d);
        // If both a toast and a dialog appear, the toast's text is returned.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    private static void assertSearch(Intent i) {
        assertEquals(InicialActivity.ProvisportGenericaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("cargarCentros", i.getStringExtra("action"));
    }

    @Test
    public void knownCodeDownloadsItsConfiguration() {
        UnificadaActivity a = open();
        type(a, "1201");
        a.findViewById(R.id.search_code).performClick();
        Intent home = nextStarted(a);
        // Once the home screen starts, both AppSession and the downloaded configuration hold 1201,
        // and the app name comes from that configuration.
        assertEquals(1201, AppSession.installationId);
        assertEquals(1201, AppSession.appConfig.getInstallationId());
        assertEquals("Polideportivo Las Encinas", AppSession.appConfig.getAppName());
        assertEquals(InicialActivity.ProvisportGenericaActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void shortCodeIsRefusedWithoutRequest() {
        UnificadaActivity a = open();
        assertEquals("El código no es correcto", search(a, "12"));
        // Waits 1.5 seconds and then checks there is still just one toast, so the short code got
        // no delayed server answer.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
    }

    @Test
    public void unknownCodeThenTheProvinceQuestion() {
        // With two attempts allowed before the search, the first unknown code shows a toast and
        // the second opens the province dialog instead.
        AppSession.codeAttemptsBeforeSearch = 2;
        UnificadaActivity a = open();
        assertEquals(context.getString(R.string.codigo_no_valido), search(a, "999"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(search(a, "998"));
        assertTrue(latestDialogText().contains(context.getString(R.string.buscar_por_provincia)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog opens the centre search and leaves no centre chosen, with
        // installationId -1.
        assertSearch(nextStarted(a));
        assertEquals(-1, AppSession.installationId);
    }

    @Test
    public void centreOutOfTheAppAndServiceOffAreRefused() {
        UnificadaActivity a = open();
        // Code 1300 is refused with a toast, while 1400 gets the long service-unavailable dialog.
        // In both cases no centre is kept and code entry stays on screen.
        assertEquals(context.getString(R.string.no_es_posible_acceder), search(a, "1300"));
        assertNull(search(a, "1400"));
        assertTrue(latestDialogText().contains(context.getString(R.string.servicio_no_disponible_largo)));
        assertEquals(-1, AppSession.installationId);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
    }

    @Test
    public void manualSearchOpensTheCentreSearch() {
        UnificadaActivity a = open();
        a.findViewById(R.id.manual_search).performClick();
        assertSearch(nextStarted(a));
    }
}
