/*
 * Stand-in for com.google.firebase.remoteconfig.RemoteConfigComponent (firebase-config is not served).
 * Only passed around as a type by app.di and app.perf.
 */
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
}
