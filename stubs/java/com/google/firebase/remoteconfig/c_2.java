/*
 * Stand-in for com.google.firebase.remoteconfig.RemoteConfigComponent, under the minified name c_2 that
 * app.di and app.perf use (firebase-config is not served). Only passed around as a type there.
 */
package com.google.firebase.remoteconfig;

public class c_2 {
}
