/*
 * Runs two background jobs through one queued job id: refreshing the app config and sending the
 * advertising id. The static helpers each queue an Intent whose action picks the branch in
 * handleIntent, which uses the component and application fields inherited from the base service.
 * Sending the advertising id also schedules a daily WorkManager job. That job's worker sends the
 * id again from outside the service, reaching the same sender through the App.
 */
package ru.norlavia.android.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.base.android.app.data.settings.sync.ConfigUpdater;
import core.base.android.app.util.JobIds;

import java.util.concurrent.TimeUnit;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseIntentService;
import ru.norlavia.android.app.util.SysUtils;

public class BackgroundService extends BaseIntentService {

    /**
     * Both enqueue helpers pass this id, so config updates and advertising id sends are queued as
     * work for the same job.
     */
    public static final int jobId = JobIds.next();

    private static final String ACTION_SEND_ADVERTISING_ID = "ru.drom.baza.android.app.service.action.ACTION_SEND_ADVERTISING_ID";
    private static final String ACTION_UPDATE_CONFIG = "ru.drom.baza.android.app.service.action.UPDATE_CONFIG";

    /**
     * Only queues the request; the send itself happens later in handleIntent.
     */
    public static void sendAdvertisingId(@NonNull Context context) {
        MyJobIntentService.enqueueWork(
                context,
                BackgroundService.class,
                jobId,
                new Intent(ACTION_SEND_ADVERTISING_ID)
        );
    }

    public static void updateConfig(@NonNull Context context) {
        MyJobIntentService.enqueueWork(
                context,
                BackgroundService.class,
                jobId,
                new Intent(ACTION_UPDATE_CONFIG)
        );
    }

    /**
     * An Intent with any other action, or with no action, fails both equals checks and does
     * nothing, since a constant's equals(null) returns false.
     */
    @Override
    public void handleIntent(@NonNull Intent intent) throws ModelException {
        if (ACTION_UPDATE_CONFIG.equals(intent.getAction())) {
            // A fresh updater is built for each request from the component's API client and config
            // store.
            new ConfigUpdater(component.getApiClient(), component.getConfigStore()).update();

        } else if (ACTION_SEND_ADVERTISING_ID.equals(intent.getAction())) {
            // KEEP leaves an already scheduled job with this unique name as it is, so calling
            // sendAdvertisingId again does not reset or duplicate the daily schedule. The job
            // waits for a connected network and a battery that is not low, and its backoff is set
            // to exponential, starting from one hour.
            WorkManager.getInstance(application)
                    .enqueueUniquePeriodicWork(
                            "ru.drom.baza.android.app.work.SEND_ADVERTISING_ID",
                            ExistingPeriodicWorkPolicy.KEEP,
                            new PeriodicWorkRequest.Builder(SendAdvertisingIdWorker.class, 1, TimeUnit.DAYS)
                                    .setConstraints(new Constraints.Builder()
                                            .setRequiresBatteryNotLow(true)
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build())
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.HOURS)
                                    .build()
                    );

            // Sends once right away, so the first send does not wait for the daily worker; it
            // comes after the schedule, so a failed send does not stop the daily one.
            component.getAdvertisingIdSender().send();
        }
    }

    /**
     * Runs outside the service, so it reaches the component through the application context rather
     * than a service field.
     */
    public static class SendAdvertisingIdWorker extends Worker {

        /**
         * Kept so doWork can look up the App and its component from it.
         */
        public final Context context;

        public SendAdvertisingIdWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
            this.context = context;
        }

        @NonNull
        @Override
        public Result doWork() {
            // Any RuntimeException or ModelException from the lookup or the send is logged and
            // turned into Result.failure() instead of escaping the worker.
            try {
                App.fromContext(context).getComponent().getAdvertisingIdSender().send();
                return Result.success();

            } catch (RuntimeException | ModelException e) {
                SysUtils.logError(this, "Unable to periodic send advertising id", e);
                return Result.failure();
            }
        }
    }
}
