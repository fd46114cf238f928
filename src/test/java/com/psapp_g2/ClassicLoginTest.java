/*
 * Drives LoginActivity through its widgets against the test server and checks where each login
 * lands and what it leaves in the shared preferences. open saves centre 1201's configuration
 * before the activity is built. enter fills both fields and clicks the entry button. The switch
 * test runs as one sequence because each later step reads preferences written by the earlier ones:
 * the toggles, the wrong password, the restore on a fresh activity and the provisinfo panel.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.session.AppSession;
import com.alralia.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ClassicLoginTest extends ServerTestBase {

    /**
     * useCentre runs before setup(), so the configuration is already in the preferences when the
     * activity starts.
     */
    private LoginActivity open() throws Exception {
        LoginTest.useCentre(context, 1201);
        return Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
    }

    /**
     * Fills the two fields and clicks button1. It is static, so it can be called without an
     * instance of this test.
     */
    static void enter(LoginActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.usuario)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        a.findViewById(R.id.button1).performClick();
    }

    @Test
    public void entrarOpensTheMenu() throws Exception {
        LoginActivity a = open();
        enter(a, "ana@correo.es", "ana123");
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(a).getComponent().getClassName());
        // The id is read from AppSession.currentUser. It shows that the login stored the person
        // from the server reply, not only that a screen opened.
        assertEquals(501, AppSession.currentUser.getId());
        assertTrue(a.isFinishing());
        // "+", "&", "#" and "=" reach the server as they were typed
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
        enter(b, "pablo+gym@correo.es", "p&b#l=o1");
        assertEquals("com.alralia.activity.MenuCenterActivity", nextStarted(b).getComponent().getClassName());
        assertEquals(504, AppSession.currentUser.getId());
    }

    @Test
    public void switchesSavedAndRestored_wrongPasswordAndProvisinfo() throws Exception {
        LoginActivity a = open();
        // Each switch must start unchecked, and one click turns it on. The assertion below expects
        // each switch to have written its own boolean preference.
        for (int id : new int[] {R.id.user, R.id.pass, R.id.auto}) {
            assertFalse(((ToggleButton) a.findViewById(id)).isChecked());
            a.findViewById(id).performClick();
        }
        assertTrue(prefs().getBoolean("recordarUser", false) && prefs().getBoolean("recordarPass", false) && prefs().getBoolean("recordarAuto", false));

        // Wrong password with all three switches on. The activity stays open and shows the toast,
        // yet the typed password is still stored.
        enter(a, "ana@correo.es", "mala");
        waitUntil(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The default "mala" makes this fail if nothing was stored. So it proves that a value was
        // saved and that it is not the plain text.
        assertFalse(prefs().getString("PassRecordado", "mala").contains("mala")); // kept ciphered

        // Turns automatic login back off, so the next activity restores the fields with auto
        // unchecked, as asserted below.
        a.findViewById(R.id.auto).performClick();
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
        assertEquals("ana@correo.es", ((EditText) b.findViewById(R.id.usuario)).getText().toString());
        // The password comes back exactly as typed, so the app can turn its stored cipher text
        // back into the original.
        assertEquals("mala", ((EditText) b.findViewById(R.id.password)).getText().toString());
        assertTrue(((ToggleButton) b.findViewById(R.id.user)).isChecked() && ((ToggleButton) b.findViewById(R.id.pass)).isChecked());
        assertFalse(((ToggleButton) b.findViewById(R.id.auto)).isChecked());
        // Clicking verpass shows the password. Masking with TYPE_MASK_CLASS checks that the field
        // is still of the text class.
        b.findViewById(R.id.verpass).performClick(); // the shown password is still text
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) b.findViewById(R.id.password)).getInputType() & InputType.TYPE_MASK_CLASS);

        // provisinfo/provisinfo1 shows the info panel with the app version and starts no activity.
        enter(b, "provisinfo", "provisinfo1");
        TextView info = b.findViewById(R.id.infotext);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().contains(context.getString(R.string.version_app)));
        assertNull(org.robolectric.Shadows.shadowOf(b).getNextStartedActivity());
    }
}
