/*
 * Stand-in for Firebase Performance's com.google.firebase.perf.config.RemoteConfigManager (firebase-perf is
 * not served). Only getInstance() is called: one process-wide instance.
 */
package com.google.firebase.perf.config;

public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }
}
