/*
 * Worker that runs one of two actions picked by the action string in its input: refreshing the
 * stored config from the API, or scheduling and performing the advertising id send. The static
 * request methods put that string into the input through actionBuilder. SendAdvertisingIdWorker is
 * the periodic job the send action schedules, and it reaches the component through App because it
 * does not extend BaseWorker.
 */
package ru.norlavia.android.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import config.ConfigUpdater;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;

public class BackgroundWorker extends BaseWorker {
	private static final String UPDATE_CONFIG = "UPDATE_CONFIG";
	private static final String ACTION_SEND_ADVERTISING_ID = "ACTION_SEND_ADVERTISING_ID";

	@Override
	@Nullable
	public Data handle(@NonNull Data input) throws ModelException {
		String action = getAction(input);

		// An action matching neither constant does nothing and returns null.
		if (UPDATE_CONFIG.equals(action)) {
			new ConfigUpdater(appComponent.getApiClient(), appComponent.getConfigStore()).update();
		} else if (ACTION_SEND_ADVERTISING_ID.equals(action)) {
			// KEEP leaves an already scheduled daily job untouched, so running this action on
			// every app start neither resets its timer nor adds a second job; the job waits for a
			// connection and a battery that is not low.
			WorkManager.getInstance(app).enqueueUniquePeriodicWork(
					"ru.drom.baza.android.app.work.SEND_ADVERTISING_ID",
					ExistingPeriodicWorkPolicy.KEEP,
					new PeriodicWorkRequest.Builder(SendAdvertisingIdWorker.class, 1, TimeUnit.DAYS)
							.setConstraints(
									new Constraints.Builder()
											.setRequiresBatteryNotLow(true)
											.setRequiredNetworkType(NetworkType.CONNECTED)
											.build()
							).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.HOURS)
							.build()
			);
			// Sent right away too, after the daily schedule so that a failed send does not stop it.
			appComponent.getFavoritesRepository().sendAdvertisingId();
		}

		return null;
	}

	public BackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {super(context, params);}

	public static void requestConfigUpdate(Context context) {
		enqueueWork(context, BackgroundWorker.class, actionBuilder(UPDATE_CONFIG).build());
	}

	public static void requestAdvertisingIdSend(Context context) {
		enqueueWork(context, BackgroundWorker.class, actionBuilder(ACTION_SEND_ADVERTISING_ID).build());
	}

	public static class SendAdvertisingIdWorker extends Worker {
		public SendAdvertisingIdWorker(@NonNull Context context, @NonNull WorkerParameters params) {
			super(context, params);
		}

		@NonNull
		@Override
		public Result doWork() {
			// Any failure is logged and reported as failure rather than retry.
			try {
				App.fromContext(getApplicationContext()).getComponent().getFavoritesRepository().sendAdvertisingId();
				return Result.success();
			} catch (RuntimeException | ModelException e) {
				SysUtils.logError(this, "Unable to periodic send advertising id", e);
				return Result.failure();
			}
		}
	}
}
