/*
 * Covers where the start screen, UnificadaActivity, leads from each saved state. A known centre
 * downloads its configuration and opens the generic home, and no centre shows the code-entry
 * fragment. Automatic time off stops at a wrong-time dialog until cancelled or corrected, and no
 * network shows a toast. A remembered password logs in silently, and a logout intent clears
 * automatic login and fingerprint consent. A custom notification opens its own screen instead.
 * Each test sets its starting state in preferences or extras, then reads the next started intent
 * or the container fragment.
 */
package com.psapp_g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.CodeEntryFragment;
import app.session.AppSession;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ServerTestBase {

    @Test
    public void knownCentreDownloadsConfigurationThenGoesHome() {
        // Only the installation id is saved, so the configuration has to come from the server;
        // appConfig's id of 1201 shows it was fetched.
        prefs().edit().putInt("IDInstalacion", 1201).apply();
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        android.content.Intent next = nextStarted(a);
        org.junit.Assert.assertEquals("com.alralia.activity.InicialActivity$ProvisportGenericaActivity", next.getComponent().getClassName());
        org.junit.Assert.assertEquals(1201, app.session.AppSession.appConfig.getInstallationId());
    }

    @Test
    public void noCentreShowsTheCodeScreen() {
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        // The fragment is added after the start-up work, so the test must wait before reading the
        // container.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof CodeEntryFragment);
    }

    @Test
    public void automaticTimeOffAsksToFixTheTimeAndCancelRetries() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitUntil(() -> latestDialogText().contains("Hora incorrecta"));
        // While the dialog is showing the container stays empty, because the start waits on the
        // time.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.container));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button the start carries on to the code screen, even though automatic
        // time is still off.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
    }

    @Test
    public void automaticTimeTurnedOnInTheDateSettingsGoesOnWithTheStart() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitUntil(() -> latestDialogText().contains("Hora incorrecta"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the date settings for a result.
        Intent settings = nextStarted(a);
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
        // Automatic time is turned on before the result comes back. Even with RESULT_CANCELED, the
        // start goes on to the code screen.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CodeEntryFragment);
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start shows the NoHayInternet toast and adds no fragment.
        shadowOf(cm).setActiveNetworkInfo(null);
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.NoHayInternet), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void rememberedPasswordLogsInSilentlyAndGoesToLogin() {
        // Automatic login with a saved user and password. The start logs in before leaving, so by
        // the time FullLoginActivity is started the session holds person 501 and the password.
        prefs().edit().putInt("IDInstalacion", 1201).putBoolean("recordarAuto", true)
                .putString("UsuarioRecordado", "ana@correo.es").putString("PassRecordado", "ana123").apply();
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        Intent next = nextStarted(a);
        assertEquals(501, AppSession.currentUser.getId());
        assertEquals("ana123", AppSession.loggedPassword);
        assertEquals("com.alralia.activity.FullLoginActivity", next.getComponent().getClassName());
    }

    @Test
    public void logoutClearsAutomaticLoginAndFingerprintConsent() {
        prefs().edit().putInt("IDInstalacion", 1201).putBoolean("recordarAuto", true).putBoolean("consentimientoUsarHuella", true)
                .putString("UsuarioRecordado", "ana@correo.es").putString("PassRecordado", "ana123").apply();
        // The logout extra clears both saved flags and the session user, then the generic home
        // opens.
        Intent i = new Intent(context, UnificadaActivity.class).putExtra("logout", true);
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class, i).setup().get();
        Intent next = nextStarted(a);
        assertFalse(prefs().getBoolean("recordarAuto", true));
        assertFalse(prefs().getBoolean("consentimientoUsarHuella", true));
        assertFalse(UnificadaActivity.autoLogin);
        assertNull(AppSession.currentUser);
        assertEquals("com.alralia.activity.InicialActivity$ProvisportGenericaActivity", next.getComponent().getClassName());
    }

    @Test
    public void customNotificationOpensTheNotificationScreen() {
        Intent i = new Intent(context, UnificadaActivity.class)
                .putExtra("tipo", "Personalizada").putExtra("titulo", "Piscina cerrada").putExtra("mensaje", "Hasta el lunes");
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class, i).setup().get();
        // Read without waiting: the notification screen is started during setup itself, and the
        // start activity finishes.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // About three seconds of waiting, with the looper running, show that no further activity
        // starts and no fragment is added.
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(a).getNextStartedActivity()); // the start stops there
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.container));
        // The started intent carries titulo and mensaje, which the notification screen shows in
        // its title and message views.
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        assertEquals("Piscina cerrada", ((TextView) n.findViewById(R.id.notificacion_titulo)).getText().toString());
        assertEquals("Hasta el lunes", ((TextView) n.findViewById(R.id.notificacion_mensaje)).getText().toString());
    }
}
