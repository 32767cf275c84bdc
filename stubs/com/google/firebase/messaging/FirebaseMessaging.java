// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The token is made
// on the device and kept in its own preferences, as an install id is; no messaging server is reached.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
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
     * Throws IllegalStateException until FirebaseApp is initialized, as the real library does.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().context);
        }
        return instance;
    }

    /**
     * The device's push token, made once and kept.
     */
    public synchronized Task<String> getToken() {
        // The Task is already complete and the token never rotates here; the library's Task
        // finishes later and its token can change.
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
