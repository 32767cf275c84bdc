/*
 * Sends statistics events to the API and keeps the ones that fail for later. Each event is an
 * Intent carrying its action, its name and the time it was created. handleIntent tries to send the
 * new event. On success it sends the queued ones from the component's shared queue, oldest first,
 * stopping at the first failure. A new event that fails is appended to that queue.
 */
package ru.norlavia.android.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import core.base.android.app.data.api.ApiClient;
import core.base.android.app.util.JobIds;

import java.util.Queue;

import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseIntentService;
import ru.norlavia.android.app.util.SysUtils;

public class StatService extends BaseIntentService {

    public static final String tag = StatService.class.getSimpleName();

    public static final int jobId = JobIds.next();

    private static final String ACTION_LOG_EVENT = "ru.drom.baza.android.app.service.action.LOG_EVENT";

    private static final String EXTRA_ACTION = "ru.drom.baza.android.app.extra.ACTION";
    private static final String EXTRA_NAME = "ru.drom.baza.android.app.extra.NAME";
    private static final String EXTRA_TIME = "ru.drom.baza.android.app.extra.TIME";

    public final ApiClient statsSender = component.getApiClient();
    public final Queue<Intent> pendingEvents = component.getPendingStatEvents();

    public static void enqueueLogEvent(
            @NonNull Context context,
            @NonNull String action,
            @NonNull String name
    ) {
        MyJobIntentService.enqueueWork(
                context,
                StatService.class,
                jobId,
                createLogEventIntent(context, action, name)
        );
    }

    public static Intent createLogEventIntent(
            @NonNull Context context,
            @NonNull String action,
            @NonNull String name
    ) {
        // The time is taken when the Intent is built, so an event sent later still carries its
        // creation time.
        return new Intent(ACTION_LOG_EVENT, null, context, StatService.class)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_TIME, System.currentTimeMillis());
    }

    @Override
    public void handleIntent(@NonNull Intent intent) {
        if (!ACTION_LOG_EVENT.equals(intent.getAction())) {
            return;
        }

        Intent pendingEvent;
        // peek leaves the head in place until it has been sent, so a failed send keeps it at the
        // front. Example: queue [A, B], new E sent, A sent and removed, B fails, leaving [B].
        if (trySendEvent(intent)) {
            while ((pendingEvent = pendingEvents.peek()) != null) {
                if (trySendEvent(pendingEvent)) {
                    pendingEvents.poll();

                } else {
                    return;
                }
            }

        } else {
            // Only new events are appended; a queued event that fails stays where it is, so none
            // is added twice.
            pendingEvents.add(intent);
        }
    }

    /**
     * A missing time extra reads as 0.
     */
    public final boolean trySendEvent(Intent intent) {
        return sendStatEvent(
                intent.getStringExtra(EXTRA_ACTION),
                intent.getStringExtra(EXTRA_NAME),
                intent.getLongExtra(EXTRA_TIME, 0)
        );
    }

    /**
     * A ConnectionException returns false without logging; other runtime or model errors are
     * logged and also return false, so the caller keeps the event in both cases.
     */
    public final boolean sendStatEvent(String action, String name, long time) {
        try {
            statsSender.logEvent(action, name, time);
            return true;

        } catch (ConnectionException ignored) {

        } catch (RuntimeException | ModelException e) {
            SysUtils.logTaggedError(tag, "Unable to send statistics event", e);
        }

        return false;
    }
}
