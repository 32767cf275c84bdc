/*
 * Receives HMS push messages and new push tokens. Message data is copied into a Bundle and handed,
 * with the sender, to the app's PushHandler. A new token is queued to PushNotificationsService,
 * which initializes the push client with it.
 */
package ru.norlavia.android.app.service;

import lib.common.android.core.app.base.util.AppLog;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import core.base.android.app.messaging.PushHandler;

import java.util.Map;

import ru.norlavia.android.app.App;

public class HmsPushNotificationsService extends HmsMessageService {

    public final App app;
    public final PushHandler pushHandler;

    /**
     * The App and its handler are looked up once per service instance, so App.getInstance() must
     * already be usable when HMS creates this service.
     */
    public HmsPushNotificationsService() {
        app = App.getInstance();
        pushHandler = app.getStorage().getPushHandler();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            super.onMessageReceived(message);
            // The superclass still sees every message; only messages without data are dropped.
            if (message == null || message.getData() == null || message.getData().isEmpty()) {
                return;
            }

            String from = message.getFrom();
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : message.getDataOfMap().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            pushHandler.handleMessage(bundle, from);

        } catch (RuntimeException  e) {
            // A runtime failure is logged and not rethrown, so the message is lost.
            AppLog.logError(this, "Unable to show push notification", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsService.enqueueInitializeWithData(this, token);
    }
}
