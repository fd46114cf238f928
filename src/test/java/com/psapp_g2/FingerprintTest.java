/*
 * Checks the fingerprint path of FullLoginActivity. It covers a first-time question that records
 * consent, and, once consent is given, an EC key registered in the Android key store plus a
 * biometric prompt whose success opens the menu. Both tests store centre 1201 first. The
 * "primeraVezHuella" and "consentimientoUsarHuella" preferences decide which branch the activity
 * takes. Success is delivered by calling the platform callback directly with a hand-built result.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.auth.fingerprint.FingerprintLoginFragment;
import com.alralia.activity.FullLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyStore;
import java.security.Signature;

public class FingerprintTest extends ServerTestBase {

    /**
     * Stores no configuration. Each test calls LoginTest.useCentre itself before opening.
     */
    private FullLoginActivity open() {
        return Robolectric.buildActivity(FullLoginActivity.class, new Intent(context, FullLoginActivity.class)).setup().get();
    }

    /**
     * Clicks the given button of the latest dialog, then goes through waitUntil before the
     * assertions read the results.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void firstTimeAsksThenYesGoesToFullLoginAndNoToTheMenu() throws Exception {
        LoginTest.useCentre(context, 1201);
        // useCentre sets primeraVezHuella to false. Removing the key here makes the activity treat
        // this as the first time.
        prefs().edit().remove("primeraVezHuella").commit();
        FullLoginActivity a = open();
        // The question is hosted by a fragment tagged "huella".
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("huella"));
        assertTrue(latestDialogText(), latestDialogText().contains(context.getString(R.string.pregunta_activar_huella)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes starts FullLoginActivity again, stores consent and clears the first-time flag.
        assertEquals(FullLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(prefs().getBoolean("consentimientoUsarHuella", false));
        assertFalse(prefs().getBoolean("primeraVezHuella", true));

        // Setting the flag back to true asks again in a second activity. No then overwrites the
        // consent stored by yes and leads to the menu.
        prefs().edit().putBoolean("primeraVezHuella", true).commit();
        FullLoginActivity b = open();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(b).getComponent().getClassName());
        assertFalse(prefs().getBoolean("consentimientoUsarHuella", true));
        assertFalse(prefs().getBoolean("primeraVezHuella", true));
    }

    @Test
    public void consentRegistersAKeyPairAndTheAuthenticatedPromptOpensTheMenu() throws Exception {
        LoginTest.useCentre(context, 1201);
        // With consent already stored, the activity goes to the prompt without asking.
        prefs().edit().putBoolean("consentimientoUsarHuella", true).commit();
        FullLoginActivity a = open();
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before entries of AndroidKeyStore can be read.
        ks.load(null);
        // The alias comes from FingerprintLoginFragment's static keyName field, read by
        // reflection.
        String alias = ReflectionHelpers.getStaticField(FingerprintLoginFragment.class, "keyName");
        assertEquals("EC", ks.getCertificate(alias).getPublicKey().getAlgorithm());

        // The platform prompt reports success with the signature the app handed it (Robolectric's own success carries none).
        BiometricViewModel vm = new ViewModelProvider(a).get(BiometricViewModel.class);
        // Takes the Signature that the app handed the prompt from BiometricViewModel's
        // CryptoObject, so the fake result carries that same object.
        Signature sig = ((androidx.biometric.BiometricPrompt.CryptoObject) ReflectionHelpers.callInstanceMethod(vm, "getCryptoObject")).getSignature();
        // The shadow keeps the running authentication in a static session. Its callback is the
        // platform AuthenticationCallback.
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        AuthenticationCallback cb = ReflectionHelpers.getField(session, "callback");
        // AuthenticationResult is built reflectively, with the signature wrapped in a platform
        // CryptoObject.
        AuthenticationResult ok = ReflectionHelpers.callConstructor(AuthenticationResult.class,
                ClassParameter.from(CryptoObject.class, new CryptoObject(sig)), ClassParameter.from(int.class, 2));
        cb.onAuthenticationSucceeded(ok);
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(a).getComponent().getClassName());
    }
}
