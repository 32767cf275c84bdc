// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The token is made
// on the device and kept in its own preferences, as an install id is; no messaging server is reached.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    public static FirebaseMessaging instance;

    public final SharedPreferences preferences;

    public FirebaseMessaging(Context context) {
        preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    /**
     * Sets up the default instance, as the Firebase start-up does in the real library.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new FirebaseMessaging(context.getApplicationContext());
        }
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseMessaging is not initialized in this process");
        }
        return instance;
    }

    /**
     * The device's push token, made once and kept.
     */
    public synchronized Task<String> getToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
