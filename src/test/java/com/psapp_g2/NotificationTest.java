/*
 * Checks that a push token is saved in preferences, under a key ending in the person id 501 set
 * here, only once the centre server accepts it. An empty token is refused and leaves nothing
 * stored, while a later real token is stored exactly as sent.
 */
package com.psapp_g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import account.Member;
import app.session.AppSession;
import com.alralia.gestores.NotificacionesFireBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Push-token registration; the notification screen itself is reached in StartTest. */
public class NotificationTest extends ServerTestBase {

    @Test
    public void tokenIsStoredOnlyOnceTheServerAcceptsIt() throws Exception {
        AppSession.init(context);
        AppSession.installationId = 1201;
        AppSession.currentUser = new Member(new JSONObject().put("IdPersona", 501).put("IdInstalacion", 1201));
        NotificacionesFireBase n = new NotificacionesFireBase(context);

        // Snapshot of the live threads, so the loop below can join just the non-daemon threads
        // that sendToken starts. Without it, the absence check could run before the refusal has
        // been handled.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        n.sendToken(""); // the server answers KO to an empty token
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && !t.isDaemon()) t.join(10000);
        assertFalse(prefs().contains("tokenFireBase501"));

        n.sendToken("tok en/1");
        waitUntil(() -> prefs().contains("tokenFireBase501"));
        assertEquals("tok en/1", prefs().getString("tokenFireBase501", ""));
    }
}
