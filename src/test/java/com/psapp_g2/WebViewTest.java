package com.psapp_g2;

import static com.psapp_g2.BonosTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alralia.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.session.AppSession;

public class WebViewTest extends ServerTestBase {

    static final String CLUB = "https://centro.clubportal.example/reservas";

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
        String base = "https://" + context.getString(R.string.url_base) + "?idInstalacion=1201&email=ana@correo.es&contrasenia=ana123";
        assertEquals(base + "&notificacion=N5", web(open(1, "N5")).getLastLoadedUrl());
        assertEquals(base, web(open(-1, null)).getLastLoadedUrl());
        assertEquals(CLUB + "?idioma=" + java.util.Locale.getDefault().getLanguage(), web(open(4, CLUB)).getLastLoadedUrl());
        WebViewActivity ext = open(6, CLUB);
        Intent view = shadowOf(ext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(CLUB, view.getDataString());
        assertTrue(ext.isFinishing());
    }

    @Test
    public void integrationPageGetsTheToken() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        ShadowWebView w = web(open(4, CLUB + "?integration=true"));
        waitUntil(() -> w.getLastLoadedUrl() != null);
        assertEquals(CLUB + "?integration=true&idioma=" + java.util.Locale.getDefault().getLanguage(), w.getLastLoadedUrl());
        assertTrue(w.getLastAdditionalHttpHeaders().get("Authorization").matches("Bearer 501\\.\\d{8}\\.[0-9a-f]{64}"));

        AppSession.loggedUser = "mal"; // the server refuses the token
        WebViewActivity a = open(4, CLUB + "?integration=true");
        waitUntil(a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No ha sido posible conectar con el centro"));
    }

    @Test
    public void fileDownloadOpensTheSavedFile() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        WebViewActivity a = open(4, CLUB);
        com.sun.net.httpserver.HttpsServer files = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(new java.io.FileInputStream("target/stub-server.p12"), "changeit".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        files.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
        files.createContext("/", ex -> { ex.sendResponseHeaders(200, 9); ex.getResponseBody().write("%PDF-1.4\n".getBytes()); ex.close(); });
        files.start();
        try {
            String url = "https://localhost:" + files.getAddress().getPort() + "/centro.clubportal.example/MiCuenta/GetArchivo?id=7&fileName=Recibo.pdf";
            web(a).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 9);
            Intent[] chooser = new Intent[1];
            waitUntil(() -> (chooser[0] = shadowOf(context).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content://com.psapp_g2.provider/files/recibo.pdf", view.getDataString());
            assertEquals("%PDF-1.4\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), "recibo.pdf").toPath())));
        } finally {
            files.stop(0);
        }
        web(a).getDownloadListener().onDownloadStart(CLUB + "/folleto.pdf", "", "", "application/pdf", 0); // not a centre file: another app
        assertEquals(CLUB + "/folleto.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backGoesBackInTheHistory() throws Exception {
        login(1201, "ana@correo.es", "ana123", 9);
        WebViewActivity a = open(4, CLUB);
        web(a).pushEntryToHistory(CLUB);
        web(a).pushEntryToHistory(CLUB + "/2");
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
