/*
 * Stand-in for com.google.firebase.perf.application.AppStateMonitor, under the minified name a_2 that app.perf
 * uses (firebase-perf is not served). Only its nested callback a_3 (AppColdStartCallback, a() = onAppColdStart)
 * is named, implemented by app.perf.core.PerfForegroundListener.
 */
package com.google.firebase.perf.application;

public class a_2 {
    public interface a_3 {
        void a();
    }
}
