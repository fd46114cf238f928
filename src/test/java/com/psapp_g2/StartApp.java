/*
 * Runs the launcher activity named in the manifest under Robolectric, then prints its class and
 * all visible text in its window after about five seconds of looper time. It repeats
 * ServerTestBase's TLS and keystore set-up itself. It neither starts the centre server nor resets
 * AppSession, so it needs a server already listening on url_api.
 */
package com.psapp_g2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The README's start: opens the manifest's launcher activity under Robolectric, against the
 * stand-in centre server already running on url_api, and prints what its first screen holds.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AndroidKeyStoreProvider.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The launch intent carries the launcher's component, and its class name is loaded by
        // reflection, so whichever activity the manifest marks is the one built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 50 rounds of 100 ms looper time with 20 ms real sleeps, so network replies and delayed
        // posts land before the screen is printed.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("Pantalla: " + activity.getClass().getName());
        System.out.println(ServerTestBase.textOf(activity.getWindow().getDecorView()));
    }
}
