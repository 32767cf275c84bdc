/*
 * Firebase messaging service that copies each incoming data message into a Bundle and passes it to
 * the deals repository for display, and asks the push worker to reinitialize when the token
 * changes.
 */
package ru.norlavia.android.app.service;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import common.Logger;

import deals.DealsRepository;

import ru.norlavia.android.app.App;

public class GcmPushNotificationsService extends FirebaseMessagingService {
	public final App app;
	public final DealsRepository notifier;

	public GcmPushNotificationsService() {
		// May block for up to about a second waiting for the App, and throws IllegalStateException
		// if it never appears.
		this.app = App.getInstance();
		this.notifier = app.getComponent().getDealsRepository();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		try {
			if (message != null && message.getData() != null) {
				String notificationId = message.getMessageId();
				Bundle data = new Bundle();
				for (Map.Entry<String, String> entry : message.getData().entrySet()) {
					data.putString(entry.getKey(), entry.getValue());
				}

				notifier.show(data, notificationId);
			}
		} catch (RuntimeException exception) {
			Logger.error(this, "Unable to show push notification", exception);
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// The new token itself is not passed on, so the worker's INITIALIZE branch reads no token
		// for this job.
		PushNotificationsWorker.requestInitialize(this);
	}
}
