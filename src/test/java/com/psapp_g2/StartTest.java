package com.psapp_g2;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.config.CodeEntryFragment;
import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTestBase {

    @Test
    public void knownCentreDownloadsConfigurationThenGoesHome() {
        prefs().edit().putInt("IDInstalacion", 1201).apply();
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        android.content.Intent next = nextStarted(a);
        org.junit.Assert.assertEquals("com.alralia.activity.InicialActivity$ProvisportGenericaActivity", next.getComponent().getClassName());
        org.junit.Assert.assertEquals(1201, app.session.AppSession.appConfig.getInstallationId());
    }

    @Test
    public void noCentreShowsTheCodeScreen() {
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof CodeEntryFragment);
    }
}
