/*
 * Stand-in for com.google.firebase.FirebaseApp, under the minified name d_2 that app.di and app.perf use
 * (firebase is not served). Only passed around as a type there; no members are called.
 */
package com.google.firebase;

public class d_2 {
}
