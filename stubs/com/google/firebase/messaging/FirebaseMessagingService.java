// Stand-in for com.google.firebase.messaging.FirebaseMessagingService. Messages are handed to it by whoever delivers them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called with a new push token.
     */
    public void onNewToken(String token) {
    }
}
