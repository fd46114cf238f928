/*
 * Stand-in for com.google.firebase.perf.config.ConfigResolver, under the minified name a_2 that app.di and
 * app.perf use (firebase-perf is not served). Only g() (getInstance) is called: one process-wide instance.
 */
package com.google.firebase.perf.config;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getInstance. */
    public static a_2 g() {
        return INSTANCE;
    }
}
