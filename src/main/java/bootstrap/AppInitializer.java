package bootstrap;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Starts the push SDK when it was not started with the app.
 */
public class AppInitializer {
    public static void initialize(Context context) {
        FirebaseMessaging.initialize(context);
    }
}
