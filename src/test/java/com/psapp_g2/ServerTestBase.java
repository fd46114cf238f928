/*
 * Base for the Robolectric tests. A static block points the JVM's default TLS trust store at the
 * local server's PKCS12 file. resetApp runs before each test: it starts the centre server on the
 * port from url_api and returns every static AppSession field and UnificadaActivity flag to its
 * starting value. Helpers run the main looper until a condition holds, and read text from view
 * trees and dialogs.
 */
package com.psapp_g2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.session.AppSession;
import com.alralia.activity.UnificadaActivity;
import stubserver.CentreServer;
import stubs.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Shared set-up: the stand-in centre server on url_api's port, trusted; fresh app state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    static {
        // Set when the class loads, before any HTTPS connection, because the default TLS context
        // reads these properties when it is first created.
        System.setProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    protected Application context;

    @Before
    public void resetApp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        String host = context.getString(R.string.url_api);
        // url_api must be host:port with no scheme, because the text after its first colon is
        // parsed as the port number.
        CentreServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        // Automatic time is on by default, because StartTest shows that with it off the start
        // stops at the wrong-time dialog.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // appContext is private, so reflection nulls it; otherwise a context from an earlier test
        // would survive.
        java.lang.reflect.Field ctx = AppSession.class.getDeclaredField("appContext");
        ctx.setAccessible(true);
        ctx.set(null, null);
        // These values stand for a fresh process. A new static field in AppSession needs a reset
        // here, or its state carries over between tests in the same class loader.
        AppSession.configVersion = "0";
        AppSession.installationName = null;
        AppSession.installationId = -1;
        AppSession.chainCode = -1;
        AppSession.baseUrl = null;
        AppSession.appConfig = null;
        AppSession.urlConfig = null;
        AppSession.isSid = false;
        AppSession.isPassport = false;
        AppSession.partners = null;
        AppSession.currentUser = null;
        AppSession.loggedPassword = null;
        AppSession.chains = new ArrayList<>();
        AppSession.selectedChain = null;
        AppSession.chainCentres = null;
        AppSession.codeAttemptsBeforeSearch = 0;
        UnificadaActivity.autoLogin = false;
        UnificadaActivity.reloadPersona = null;
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, background work included. */
    protected static void waitUntil(BooleanSupplier condition) {
        // 20-second overall limit. Each round advances the main looper clock by 100 ms, running
        // delayed posts that come due, then sleeps 10 ms of real time so background threads can
        // deliver their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A final idle runs whatever the last round posted, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in found the
        // moment it is non-null.
        waitUntil(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** All text shown in a view tree, joined by newlines. */
    protected static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only visible TextViews add text (buttons count as TextViews), but groups are walked
        // whatever their visibility, so a visible child under a hidden parent is still included.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Text of the latest dialog shown (platform or AppCompat). */
    protected static String latestDialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog exists yet, so callers' contains checks simply
        // keep waiting.
        return d == null || d.getWindow() == null ? "" : textOf(d.getWindow().getDecorView());
    }
}
