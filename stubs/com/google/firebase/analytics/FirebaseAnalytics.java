// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): only the members the
// app calls. No analytics service is reached.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    public static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Empty here: events, properties and user ids are dropped.
     */
    public synchronized void logEvent(String name, Bundle params) {
    }

    public synchronized void setUserProperty(String name, String value) {
    }

    public synchronized void setUserId(String id) {
    }
}
