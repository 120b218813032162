/*
 * Stand-in for Firebase's FirebaseApp: Google's cloud service can't be reached here, so
 * initialisation does nothing. Only the members that the app calls are present.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    public static FirebaseApp initializeApp(Context context) { return new FirebaseApp(); }
}
