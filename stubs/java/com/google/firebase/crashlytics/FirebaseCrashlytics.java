/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): no Firebase project
 * here. Only what the app calls: getInstance() and c(String) (log), which writes the message to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** log(String). */
    public void c(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
