/*
 * Worker that sends statistics events to the API and keeps the ones that could not be sent in a
 * queue taken from the app component, retrying them after the next successful send. Each event
 * carries the time logEvent stamped on it when enqueuing, so a late retry still reports when the
 * event happened.
 */
package ru.norlavia.android.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.Queue;

import api.ApiClient;

import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;

import auth.AuthState;

public class StatWorker extends BaseWorker {
	public final static String tag = "StatWorker";

	public final ApiClient statsApi;
	public final AuthState session;
	public final Queue<Data> pendingEvents;

	public StatWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.statsApi = appComponent.getApiClient();
		this.session = appComponent.getAuthState();
		this.pendingEvents = appComponent.getPendingQueue();
	}

	@Override
	@Nullable
	public Data handle(@NonNull Data input) {
		String action = getAction(input);
		if (!LOG_EVENT.equals(action)) {
			throw new IllegalArgumentException("Unknown action " + action);
		}

		// Example: with queue [A, B], a new event C that sends then drains A, and if B fails the
		// loop stops with [B] left; if C fails instead, the queue becomes [A, B, C].
		if (sendEvent(input)) {
			Data pendingData;
			// Peeking before polling keeps an unsent event at the head, so the order is preserved
			// across retries.
			while ((pendingData = pendingEvents.peek()) != null && sendEvent(pendingData)) {
				pendingEvents.poll();
			}
		} else {
			pendingEvents.add(input);
		}

		return null;
	}

	public final boolean sendEvent(Data input) {
		return trySend(input.getString(DATA_EVENT),
				input.getString(DATA_NAME),
				input.getString(DATA_URL),
				input.getLong(DATA_TIME, 0));
	}

	public final boolean trySend(String event, String name, String url, long time) {
		// An event without type or name counts as sent, so it is dropped instead of being queued.
		if (event == null || name == null) {
			return true;
		}

		try {
			// With neither a user id nor a device id the event is kept for later.
			if (session.getUserId() == null && session.getDeviceId() == null) {
				return false;
			}

			statsApi.logEvent(event, name, url, time);
			return true;
		} catch (ConnectionException exception) {
			// Connection errors return false without a log entry; other failures are logged.
			return false;
		} catch (RuntimeException | ModelException exception) {
			SysUtils.logWarning(tag, "Unable to send statistics event", exception);
			return false;
		}
	}

	private static final String LOG_EVENT = "LOG_EVENT";
	private static final String DATA_EVENT = "EVENT";
	private static final String DATA_NAME = "NAME";
	private static final String DATA_URL = "URL";
	private static final String DATA_TIME = "TIME";

	public static void logEvent(Context context, String event, String name, String url) {
		enqueueWork(context, StatWorker.class, actionBuilder(LOG_EVENT)
				.putString(DATA_EVENT, event)
				.putString(DATA_NAME, name)
				.putString(DATA_URL, url)
				.putLong(DATA_TIME, System.currentTimeMillis())
				.build());
	}
}
