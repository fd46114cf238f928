/*
 * Stand-in for com.google.firebase.perf.application.AppStateMonitor (firebase-perf needs firebase-config, which
 * is not served). Only its nested AppColdStartCallback is named, implemented by app.perf.core.PerfForegroundListener.
 */
package com.google.firebase.perf.application;

public class AppStateMonitor {
    public interface AppColdStartCallback {
        void onAppColdStart();
    }
}
