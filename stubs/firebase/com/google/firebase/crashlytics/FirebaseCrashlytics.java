/*
 * Stand-in for Firebase Crashlytics: crash reports have nowhere to go here, so the setting changes
 * nothing. Only the members that the app calls are present.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { }
}
