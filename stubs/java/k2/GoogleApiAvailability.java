/*
 * Stand-in for the device's Google Play services check (com.google.android.gms.common.GoogleApiAvailability,
 * reached by the app under its minified name k2.GoogleApiAvailability). Play services can't be had here,
 * so this answers that they are present. Only the members the app calls: m() (getInstance),
 * g(Context) (isGooglePlayServicesAvailable) and j(int) (isUserResolvableError).
 */
package k2;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The one instance (getInstance). */
    public static GoogleApiAvailability m() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable: 0 means present and usable. */
    public int g(Context context) {
        return 0;
    }

    /** isUserResolvableError: the codes a user can fix (missing, update required, disabled, invalid, updating). */
    public boolean j(int resultCode) {
        return resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 9 || resultCode == 18;
    }
}
