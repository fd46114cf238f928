/*
 * Stand-in for Firebase Performance's com.google.firebase.perf.session.SessionManager (firebase-perf is not
 * served). Only getInstance() is called: one process-wide instance.
 */
package com.google.firebase.perf.session;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }
}
