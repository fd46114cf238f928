/*
 * Stand-in for the device's Google Play services, as a Robolectric shadow of the real
 * com.google.android.gms.common.GoogleApiAvailability (play-services-base): the host has no Play services
 * app, so the real check answers SERVICE_INVALID; this device has them. Registered in robolectric.properties.
 */
package stubs.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
