/*
 * Drives the payment screen (TPVActivity) with intents that come either from the bonos purchase
 * flow or are built by hand. It checks the result dialogs, the form posted into the gateway
 * WebView, and how the OK and KO pages end the screen. A WebView shadow keeps the last postUrl
 * call in static fields, and tpv clears them before every launch, so each check sees only that
 * screen's post. Purchase and login helpers come from BonosTest through the static import.
 */
package com.psapp_g2;

import static com.psapp_g2.BonosTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.alralia.activity.BonosActivity;
import com.alralia.activity.TPVActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.session.AppSession;
import data.ChainInfo;
import model.TPVOperation;
import tpv.OperacionPruebaTPV;

@Config(shadows = PaymentTest.PostShadow.class)
public class PaymentTest extends ServerTestBase {

    /** Records WebView.postUrl, which ShadowWebView leaves unrecorded. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * Last URL and body posted by any WebView, kept static so tests can read them without
         * holding the view; tpv resets both to null.
         */
        static String url, data;

        /**
         * Replaces the real postUrl, so no page loads. The body bytes are kept as a string decoded
         * with the platform default charset.
         */
        @Implementation
        protected void postUrl(String u, byte[] d) { url = u; data = new String(d); }
    }

    /**
     * Clears the captured post before launching, so a null url afterwards means this launch has
     * not posted yet. setClass points the intent at TPVActivity whatever component it carried
     * before.
     */
    static TPVActivity tpv(Intent i) {
        PostShadow.url = PostShadow.data = null;
        i.setClass(org.robolectric.RuntimeEnvironment.getApplication(), TPVActivity.class);
        return Robolectric.buildActivity(TPVActivity.class, i).setup().get();
    }

    /**
     * Buys the named bono on the bonos screen and returns the intent that screen started for a
     * result. A negative method presses the purchase dialog's positive button directly; otherwise
     * choose picks payment option number method.
     */
    static Intent viaBonos(String bono, int method) {
        BonosActivity a = open();
        AlertDialog d = buy(a, bono);
        if (method < 0) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else choose(d, method);
        shadowIdle();
        return nextForResult(a);
    }

    /**
     * Waits for a result dialog containing the text, dismisses it with its negative button, and
     * expects that dismissal to finish the payment screen.
     */
    static void assertResultDialog(TPVActivity t, String text) {
        waitUntil(() -> latestDialogText().contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowIdle();
        assertTrue(t.isFinishing());
    }

    @Test
    public void resultDialogsPaidRefusedPlatformError() throws Exception {
        login(1201, "ana@correo.es", "ana123", -1); // at mode -1 both screens use TPVOperation
        assertResultDialog(tpv(viaBonos("Clase de prueba", -1)), "El pago se ha realizado correctamente.");

        // A hand-built charge-note payment with pagoViene 0 and note id 9999, for which the test
        // expects the not-paid message.
        Intent notas = new Intent().putExtra("tipoDePago", 0).putExtra("pagoViene", 0).putExtra("IdsNotasDeCargo", "9999");
        assertResultDialog(tpv(notas), "No se ha podido realizar el pago.");

        // A TPVOperation with Resultado 2 is expected to end in the payment-platform error
        // message, not the paid or refused text.
        Intent odd = new Intent().putExtra("tipoDePago", 0).putExtra("pagoViene", 1)
                .putExtra("TPVOperacion", new TPVOperation("{\"Resultado\":2}"));
        assertResultDialog(tpv(odd), "Ha ocurrido un error en la plataforma de pago");
    }

    @Test
    public void gatewayFormPostedForTestOperation() throws Exception {
        login(5272, "luis@correo.es", "luis123", 9); // mode -2
        AppSession.selectedChain = new ChainInfo(); // a chain centre chosen: idPersona stays the person's
        AppSession.selectedChain.installationId = 5212;
        AppSession.selectedChain.centerCode = 1;
        // Option 0 on the purchase dialog yields an intent carrying an OperacionPruebaTPV; its
        // signature and merchant parameters are what the posted body must contain.
        Intent card = viaBonos("Bono 8 clases dirigidas", 0);
        OperacionPruebaTPV op = card.getParcelableExtra("TPVOperacion");
        tpv(card);
        // The body must be exactly these three form fields in this order, each value URL-encoded
        // as UTF-8. Any extra field, other order or other encoding fails the equality.
        assertEquals("https://sis.redsys.es/sis/realizarPago", PostShadow.url);
        assertEquals("DS_SIGNATURE=" + java.net.URLEncoder.encode(op.getSignature(), "UTF-8") + "&DS_MERCHANTPARAMETERS="
                + java.net.URLEncoder.encode(op.getMerchantParameters(), "UTF-8") + "&DS_SIGNATUREVERSION=HMAC_SHA256_V1", PostShadow.data);

        tpv(viaBonos("Día de prueba", -1)); // free: posted straight to the operation's URL OK
        assertTrue(PostShadow.url.endsWith("/portal/Movil/URL_OK.aspx"));
        assertTrue(PostShadow.data.startsWith("DS_SIGNATURE="));
    }

    @Test
    public void chargeNotesAndPendingPaymentsGoToTheGateway() throws Exception {
        // Charge notes (IdsNotasDeCargo) and pending movements (IdsMovimientos) reach the post
        // asynchronously, hence the wait on the captured url rather than an immediate check.
        login(1201, "ana@correo.es", "ana123", 9);
        tpv(new Intent().putExtra("tipoDePago", 0).putExtra("IdsNotasDeCargo", "7001"));
        waitUntil(() -> PostShadow.url != null);
        assertTrue(PostShadow.url.endsWith("/pasarela/realizarPago"));
        // Here the field name is in mixed case, unlike the upper-case fields of the test-operation
        // post above.
        assertTrue(PostShadow.data.contains("Ds_Signature="));

        tpv(new Intent().putExtra("tipoDePago", 0).putExtra("IdsMovimientos", "8001"));
        waitUntil(() -> PostShadow.url != null);
        assertTrue(PostShadow.url.endsWith("/pasarela/realizarPago"));
    }

    @Test
    public void okAndKoPagesEndTheScreen() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        Intent i = new Intent().putExtra("tipoDePago", 0).putExtra("IdsNotasDeCargo", "7001");
        TPVActivity ok = tpv(i);
        WebView w = ok.findViewById(R.id.webView);
        // Calls the screen's WebViewClient directly with a URL ending in the OK page path. The
        // screen is expected to set RESULT_OK, show the success toast and finish.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://x/portal/Movil/URL_OK.aspx");
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals("Pago realizado con éxito", ShadowToast.getTextOfLatestToast());

        TPVActivity ko = tpv(i);
        w = ko.findViewById(R.id.webView);
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://x/portal/Movil/URL_KO.aspx");
        assertTrue(ko.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ko).getResultCode());
        assertEquals("El pago no se ha realizado", ShadowToast.getTextOfLatestToast());
        // the payment page may leave: its before-unload handler is answered
        boolean[] answered = new boolean[1];
        // The listener only records that the handler answered the JsResult. A true return from
        // onJsBeforeUnload means the client handled the prompt itself.
        android.webkit.JsResult leave = new android.webkit.JsResult(r -> answered[0] = true);
        assertTrue(shadowOf(w).getWebChromeClient().onJsBeforeUnload(w, "https://x/pasarela", "", leave));
        assertTrue(answered[0]);
    }
}
