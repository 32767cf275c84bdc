/*
 * Worker that drives the push token client: registering, unregistering, re-registering after
 * logout and handling token initialization, each selected by the action string in the work input.
 * Every action catches and logs its own errors, so handle returns null whether or not the client
 * call succeeded. The nested BroadcastReceiver maps login, logout and ring-change broadcasts onto
 * the register and logout requests.
 */
package ru.norlavia.android.app.service;

import app.push.TokenManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class PushNotificationsWorker extends BaseWorker {
	public static final String tag = "PushNotificationsWorker";

	public static final Class<PushNotificationsWorker> workerClass = PushNotificationsWorker.class;

	public final TokenManager pushClient;

	public PushNotificationsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.pushClient = appComponent.getPushRegistry();
	}

	@Override
	@Nullable
	public Data handle(@NonNull Data input) {
		// When push is unavailable the job ends here, before the action is read, so even an
		// unknown action does not throw.
		if (!pushClient.isAvailable()) {
			return null;
		}

		String action = getAction(input);
		if (action != null) {
			switch (action) {
				case REGISTER: {
					try {
						if (pushClient.isInitialized()) {
							pushClient.register();
						} else {
							pushClient.ensureRegistered();
						}
					} catch (RuntimeException | ModelException exception) {
						SysUtils.logWarning(tag, "Unable to register push-client", exception);
					}

					return null;
				}

				case UNREGISTER: {
					try {
						// An uninitialized client is left alone.
						if (pushClient.isInitialized()) {
							pushClient.unregister();
						}
					} catch (RuntimeException | ModelException exception) {
						SysUtils.logWarning(tag, "Unable to unregister push-client", exception);
					}

					return null;
				}

				case LOGOUT: {
					try {
						if (pushClient.isInitialized()) {
							// Unregisters first, then registers again; if unregister throws,
							// register is skipped.
							pushClient.unregister();
							pushClient.register();
						}
					} catch (RuntimeException | ModelException exception) {
						SysUtils.logWarning(tag, "Unable to logout push-client", exception);
					}

					return null;
				}

				case INITIALIZE: {
					try {
						String token = input.getString(DATA_TOKEN);
						// Jobs from requestInitialize carry no TOKEN, so this reads null for them;
						// a non-empty token goes to onTokenRefreshed instead.
						if (StringUtils.isEmpty(token)) {
							pushClient.ensureRegistered();
						} else {
							pushClient.onTokenRefreshed(token);
						}
					} catch (RuntimeException | ModelException exception) {
						SysUtils.logWarning(tag, "Unable to initialize push-client", exception);
					}

					return null;
				}
			}
		}

		// Reached for a null or unrecognized action while push is available.
		throw new IllegalArgumentException("Unknown action " + action);
	}

	private static final String REGISTER = "REGISTER";
	private static final String UNREGISTER = "UNREGISTER";

	private static final String LOGOUT = "LOGOUT";

	private static final String INITIALIZE = "INITIALIZE";
	private static final String DATA_TOKEN = "TOKEN";

	public static void requestRegister(Context context) {
		enqueueWork(context, workerClass, actionBuilder(REGISTER).build());
	}

	public static void requestLogout(Context context) {
		enqueueWork(context, workerClass, actionBuilder(LOGOUT).build());
	}

	public static void requestInitialize(Context context) {
		enqueueWork(context, workerClass, actionBuilder(INITIALIZE).build());
	}

	public static class BroadcastReceiver extends android.content.BroadcastReceiver {
		/**
		 * Lists the same three actions that onReceive switches on.
		 */
		public static final IntentFilter actions = new IntentFilter();

		static {
			actions.addAction("ru.drom.baza.android.app.broadcast.AUTH_LOGGED_IN");
			actions.addAction("ru.drom.baza.android.app.broadcast.AUTH_LOGGED_OUT");
			actions.addAction("ru.drom.baza.android.app.broadcast.AUTH_RING_CHANGED");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null action becomes an empty string, which matches no case, so the intent is
			// ignored.
			switch (SysUtils.defaultIfNull(intent.getAction(), "")) {
				case "ru.drom.baza.android.app.broadcast.AUTH_LOGGED_IN": {
					requestRegister(context);
					return;
				}

				case "ru.drom.baza.android.app.broadcast.AUTH_LOGGED_OUT": {
					requestLogout(context);
					return;
				}

				// A ring change is handled like a login and requests registration.
				case "ru.drom.baza.android.app.broadcast.AUTH_RING_CHANGED": {
					requestRegister(context);
					return;
				}
			}
		}
	}
}
