// Stand-in for com.google.firebase.FirebaseApp: keeps the application context that the Firebase
// stand-ins start from.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp instance;

    public final Context context;

    public FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Always succeeds; the library returns null without Firebase options in resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }
}
