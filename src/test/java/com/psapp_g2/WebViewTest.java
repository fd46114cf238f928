/*
 * Robolectric tests for WebViewActivity. Each test first logs in with BonosTest.login. It then
 * opens the activity through open(tipo, ir) and reads what happened through the shadow of its
 * WebView. The tests check the address each redirect type loads, the javascript: URL loaded after
 * a portal page finishes, the bearer token sent to integration pages, receipt downloads started
 * from new windows, and back navigation. Steps that depend on the server's answer wait with
 * waitUntil, and context comes from ServerTestBase.
 */
package com.psapp_g2;

import static com.psapp_g2.BonosTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.alralia.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.session.AppSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

public class WebViewTest extends ServerTestBase {

    static final String CLUB = "https://centro.clubportal.example/reservas";

    /**
     * Puts tipo in the "tipoRedireccion" extra and ir in the "ir" extra, and runs the activity
     * through setup(). Redirect types that load synchronously have therefore already called
     * loadUrl by the time this returns.
     */
    static WebViewActivity open(int tipo, String ir) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("tipoRedireccion", tipo).putExtra("ir", ir);
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    static ShadowWebView web(WebViewActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webkit));
    }

    @Test
    public void addressOfEachRedirectType() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        String base = "https://" + context.getString(R.string.url_base) + "?idInstalacion=1201&email=ana%40correo.es&contrasenia=ana123";
        assertEquals(base + "&notificacion=N5", web(open(1, "N5")).getLastLoadedUrl());
        assertEquals(base, web(open(-1, null)).getLastLoadedUrl());
        assertEquals(CLUB + "?idioma=" + java.util.Locale.getDefault().getLanguage(), web(open(4, CLUB)).getLastLoadedUrl());
        // Type 6 loads nothing in the WebView. It hands ir to another app with ACTION_VIEW and
        // finishes the activity.
        WebViewActivity ext = open(6, CLUB);
        Intent view = shadowOf(ext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(CLUB, view.getDataString());
        assertTrue(ext.isFinishing());
        // "+", "&", "#" and "=" stay inside their values
        login(1201, "pablo+gym@correo.es", "p&b#l=o1", 9);
        assertEquals("https://" + context.getString(R.string.url_base) + "?idInstalacion=1201&email=pablo%2Bgym%40correo.es&contrasenia=p%26b%23l%3Do1",
                web(open(-1, null)).getLastLoadedUrl());
    }

    @Test
    public void portalPagesGetTheStyleThatHidesTheirHeaderAndFooter() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        WebViewActivity a = open(4, CLUB);
        WebView w = a.findViewById(R.id.webkit);
        // The client's onPageFinished is called directly with a portal sub-path. Whatever the
        // activity then loads is recorded by the shadow as the last loaded URL.
        shadowOf(w).getWebViewClient().onPageFinished(w, CLUB + "/actividadesagrupaciones");
        assertTrue(web(a).getLastLoadedUrl().startsWith("javascript:(function() {"));
    }

    @Test
    public void integrationPageGetsTheToken() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        ShadowWebView w = web(open(4, CLUB + "?integration=true"));
        // The integration page is loaded only once the server has issued the token, so the test
        // waits until any URL has been loaded.
        waitUntil(() -> w.getLastLoadedUrl() != null);
        assertEquals(CLUB + "?integration=true&idioma=" + java.util.Locale.getDefault().getLanguage(), w.getLastLoadedUrl());
        // The header must have the form "idPersona.yyyyMMdd.signature" that CentreServer.loginWeb
        // builds: person 501, an 8-digit date and a 64-hex-digit SHA-256.
        assertTrue(w.getLastAdditionalHttpHeaders().get("Authorization").matches("Bearer 501\\.\\d{8}\\.[0-9a-f]{64}"));

        AppSession.loggedPassword = "mal"; // the server refuses the token
        WebViewActivity a = open(4, CLUB + "?integration=true");
        // With the wrong password, loginWeb answers 401. The activity then shows the connection
        // toast and finishes instead of loading the page.
        waitUntil(a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No ha sido posible conectar con el centro"));
    }

    // A page opens a new window on url: the app's chrome client gets it, then the new WebView's client sees the url.
    static void newWindow(WebViewActivity a, String url) {
        WebView w = a.findViewById(R.id.webkit);
        WebView.WebViewTransport t = w.new WebViewTransport();
        // isDialog is false and isUserGesture is true. The message carries the transport, on which
        // the chrome client must set the new WebView before the next line reads it.
        shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t));
        // Every method of the proxy returns the parsed Uri, so the client may only call getUrl on
        // this request.
        shadowOf(t.getWebView()).getWebViewClient().shouldOverrideUrlLoading(t.getWebView(), (WebResourceRequest)
                Proxy.newProxyInstance(WebViewTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (o, m, args) -> Uri.parse(url)));
    }

    @Test
    public void fileDownloadOpensTheSavedFile() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        WebViewActivity a = open(4, CLUB + "?integration=true");
        waitUntil(() -> web(a).getLastLoadedUrl() != null);
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // else it asks first
        String recibo = "https://" + context.getString(R.string.url_api) + "/MiCuenta/ImprimirRecibo?id=";
        newWindow(a, recibo + "8001");
        Intent[] chooser = new Intent[1];
        // The result is kept in a one-element array because the lambda cannot assign a local
        // variable. The loop waits until the chooser has been started.
        waitUntil(() -> (chooser[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The intent inside the chooser points at the saved file, and its last path segment is the
        // file's name in the files directory.
        Uri saved = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        String pdf = new String(Files.readAllBytes(new File(context.getFilesDir(), saved.getLastPathSegment()).toPath()));
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Recibo devuelto noviembre)"));

        // The server returns 404 for a receipt id that is not in this person's list, and the
        // activity reports it with the download-error toast.
        newWindow(a, recibo + "8002"); // not hers
        waitUntil(() -> "Ha ocurrido un error con la descarga".equals(ShadowToast.getTextOfLatestToast()));
        // Port 1 on the loopback address has nothing listening. The connection failure produces a
        // different toast from the 404 case.
        newWindow(a, "https://127.0.0.1:1/MiCuenta/ImprimirRecibo?id=8001"); // no server there
        waitUntil(() -> ShadowToast.showedToast("Ha ocurrido un error, intentalo más tarde"));
        // A URL outside the centre's API is not downloaded. It is passed to another app, as the
        // next line checks.
        web(a).getDownloadListener().onDownloadStart(CLUB + "/folleto.pdf", "", "", "application/pdf", 0); // not a centre file: another app
        assertEquals(CLUB + "/folleto.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backGoesBackInTheHistory() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        WebViewActivity a = open(4, CLUB);
        web(a).pushEntryToHistory(CLUB);
        web(a).pushEntryToHistory(CLUB + "/2");
        // With two history entries the first back press calls goBack once. That leaves one entry,
        // so the second press finishes the activity.
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
