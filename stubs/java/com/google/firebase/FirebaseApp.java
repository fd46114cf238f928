/*
 * Stand-in for com.google.firebase.FirebaseApp (a Firebase project can't be had here). Only passed around as a
 * type by app.di and app.perf; no members are called.
 */
package com.google.firebase;

public class FirebaseApp {
}
