/*
 * Checks the settings screen. The automatic-login and fingerprint switches show and save their
 * preferences, and the fingerprint switch is disabled when the device cannot authenticate. The
 * screen shows the version label and a dot that is green or red with the automatic time setting.
 * The last test turns automatic login on after a manual login, and expects the next start to log
 * in and reach the centre menu.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.session.AppSession;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class SettingsTest extends ServerTestBase {

    /**
     * Waits for the autologin switch, since the layout may only be in place after setup.
     */
    private SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        waitUntil(() -> a.findViewById(R.id.autologin) != null);
        return a;
    }

    @Test
    public void switchesSavedVersionShownAndGreenLight() {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // primeraVezHuella is true with no consent saved, so the switch starts off. The first tap
        // records consent and clears the first-time flag.
        prefs().edit().putBoolean("recordarAuto", true).putBoolean("primeraVezHuella", true).commit();
        SettingsActivity a = open();
        SwitchCompat auto = a.findViewById(R.id.autologin), huella = a.findViewById(R.id.usarHuella);
        assertTrue(auto.isChecked()); // restored
        assertFalse(huella.isChecked());
        assertTrue(huella.isEnabled());
        auto.performClick();
        assertFalse(prefs().getBoolean("recordarAuto", true));
        huella.performClick();
        assertTrue(prefs().getBoolean("consentimientoUsarHuella", false));
        assertFalse(prefs().getBoolean("primeraVezHuella", true));
        assertEquals("v. 1.0", ((TextView) a.findViewById(R.id.versionCode)).getText().toString());
        // Opaque green while automatic time is on, which resetApp sets.
        assertEquals(0xFF00FF00, ((TextView) a.findViewById(R.id.fechahoraauto)).getCurrentTextColor());
        assertEquals("\u25CF", ((TextView) a.findViewById(R.id.fechahoraauto)).getText().toString()); // a dot the font draws
    }

    @Test
    public void withoutBiometricsTheFingerprintSwitchIsDisabledAndNoAutoTimeRedLight() {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Automatic time is off, so the dot is expected in opaque red.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        prefs().edit().putBoolean("consentimientoUsarHuella", true).commit();
        SettingsActivity a = open();
        SwitchCompat huella = a.findViewById(R.id.usarHuella);
        assertTrue(huella.isChecked()); // the saved value is still shown
        assertFalse(huella.isEnabled());
        assertFalse(huella.isClickable());
        assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.fechahoraauto)).getCurrentTextColor());
    }

    @Test
    public void automaticLoginTurnedOnAfterALoginLogsInAtTheNextStart() throws Exception {
        // The login is done without remembering, so only the switch tapped afterwards turns
        // automatic login on.
        LoginTest.useCentre(context, 1201);
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
        ClassicLoginTest.enter(l, "ana@correo.es", "ana123"); // no remember box ticked
        nextStarted(l);
        open().findViewById(R.id.autologin).performClick();
        // Clearing the user makes the next start log in again from saved data.
        AppSession.currentUser = null;
        // A fresh start screen hands over to FullLoginActivity, built from that intent, which must
        // reach the centre menu as person 501.
        Intent next = nextStarted(Robolectric.buildActivity(UnificadaActivity.class).setup().get());
        FullLoginActivity f = Robolectric.buildActivity(FullLoginActivity.class, next).setup().get();
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(f).getComponent().getClassName());
        assertEquals(501, AppSession.currentUser.getId());
    }
}
