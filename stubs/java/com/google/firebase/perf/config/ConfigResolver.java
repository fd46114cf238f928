/*
 * Stand-in for com.google.firebase.perf.config.ConfigResolver (firebase-perf needs firebase-config, which is
 * not served). Only getInstance() is called: one process-wide instance.
 */
package com.google.firebase.perf.config;

public class ConfigResolver {
    private static final ConfigResolver INSTANCE = new ConfigResolver();

    public static ConfigResolver getInstance() {
        return INSTANCE;
    }
}
