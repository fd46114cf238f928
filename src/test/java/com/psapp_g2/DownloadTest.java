/*
 * Runs UnificadaActivity's start-up download against the test server and checks what it stores.
 * That is the configuration JSON in "DatosConfiguracion", version "3" in "VersionConfiguracion",
 * and asset files in the app's files directory. run seeds centre 1201, starts the activity and
 * returns the parsed configuration. The two tests compare a first download with one where a cached
 * configuration already lists asset versions.
 */
package com.psapp_g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Collections;

public class DownloadTest extends ServerTestBase {

    /**
     * Assets are written as plain files under getFilesDir(), named after the asset. Only their
     * presence is checked.
     */
    private boolean saved(String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    private JSONObject run(Intent i) throws Exception {
        prefs().edit().putInt("IDInstalacion", 1201).apply();
        UnificadaActivity a = Robolectric.buildActivity(UnificadaActivity.class, i).setup().get();
        Intent home = nextStarted(a);
        // A null intent is a fresh start and must land on ProvisportGenericaActivity. An intent
        // must land on the menu.
        assertEquals(i == null ? "com.alralia.activity.InicialActivity$ProvisportGenericaActivity" : MenuCenterActivity.class.getName(),
                home.getComponent().getClassName());
        assertEquals("3", prefs().getString("VersionConfiguracion", ""));
        return new JSONObject(prefs().getString("DatosConfiguracion", ""));
    }

    @Test
    public void firstDownloadFetchesAllAndResetsTheMissingImage() throws Exception {
        JSONObject conf = run(null);
        JSONArray img = conf.getJSONArray("VersionesImagenes");
        assertEquals("0", img.getString(17)); // image 19 is missing on the server
        assertEquals("3", img.getString(19));
        // Every other slot of the 21 must end at "2". The loop skips the two slots checked above.
        for (int k = 0; k < 21; k++) if (k != 17 && k != 19) assertEquals("2", img.getString(k));
        assertEquals("0", conf.getJSONArray("VersionesTextos").getString(0));
        JSONArray fotos = conf.getJSONArray("VersionesFotos"); // photo 111 is missing on the server
        // Of the 12 photo slots, only index 11 is "0".
        for (int k = 0; k < 12; k++) assertEquals(k == 11 ? "0" : "1", fotos.getString(k));
        assertEquals(1201, conf.getInt("IdInstalacion"));
        assertEquals("Polideportivo Las Encinas", conf.getString("Nombre"));
        // Each of these files must exist after the first download, while PartidosBackground.png
        // must not.
        assertTrue(saved("AccesosBackground.png") && saved("Logo.png") && saved("MenuCenter.json") && saved("Partner91") && saved("Menu0_Entrar"));
        assertFalse(saved("PartidosBackground.png"));
    }

    @Test
    public void onlyNewerAssetsAreFetched() throws Exception {
        // Cached versions: every image slot is "2" except slot 0 at "1" and slot 19 at "3". Texts
        // are "4", and icons and photos are "1".
        JSONArray img = new JSONArray(Collections.nCopies(21, "2"));
        img.put(0, "1").put(19, "3");
        JSONObject cached = new JSONObject().put("Dominio", context.getString(R.string.url_api)).put("IdInstalacion", 1201)
                .put("Version", 3).put("VersionesImagenes", img).put("VersionesTextos", new JSONArray().put("4"))
                .put("VersionesIconos", new JSONArray(Collections.nCopies(2, "1"))).put("VersionesFotos", new JSONArray(Collections.nCopies(12, "1")));
        prefs().edit().putString("DatosConfiguracion", cached.toString()).apply();
        // personaRecarga carries a logged-in person reply. With this intent, run expects the menu
        // as the next screen.
        String persona = "{\"Exito\":true,\"Persona\":{\"IdPersona\":501,\"IdInstalacion\":1201}}";
        JSONObject conf = run(new Intent(context, UnificadaActivity.class).putExtra("personaRecarga", persona));
        assertTrue(saved("AccesosBackground.png"));
        // Only AccesosBackground.png is written in this run. None of these files appear.
        assertFalse(saved("AccesosSrc.png") || saved("MenuCenter.json") || saved("Partner90") || saved("Menu0_Entrar"));
        assertEquals("2", conf.getJSONArray("VersionesImagenes").getString(0));
        // Slot 17 keeps the cached "2" instead of dropping to "0" as it does in a first download.
        assertEquals("2", conf.getJSONArray("VersionesImagenes").getString(17));
        assertEquals("4", conf.getJSONArray("VersionesTextos").getString(0));
    }
}
