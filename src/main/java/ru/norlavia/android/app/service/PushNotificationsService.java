/*
 * Drives the push client through initialize, register and unregister steps, all queued on one job
 * id. Work comes from two sources. The HMS token callback queues an initialize carrying the token.
 * The nested receiver turns login, logout and ring-change broadcasts into register and unregister
 * jobs. Each job does nothing when the client reports itself unsupported, and RuntimeException or
 * ModelException from the client is logged rather than thrown.
 */
package ru.norlavia.android.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import core.base.android.app.platform.push.PushClient;
import core.base.android.app.util.JobIds;
import core.base.android.app.util.TextUtil;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseIntentService;
import ru.norlavia.android.app.util.SysUtils;

public class PushNotificationsService extends BaseIntentService {

    public static final Class serviceClass = PushNotificationsService.class;
    public static final String tag = serviceClass.getSimpleName();

    public static final int jobId = JobIds.next();

    private static final String ACTION_INITIALIZE = "ru.drom.baza.android.app.service.action.INITIALIZE";
    private static final String ACTION_REGISTER = "ru.drom.baza.android.app.service.action.REGISTER";
    private static final String ACTION_UNREGISTER = "ru.drom.baza.android.app.service.action.UNREGISTER";

    private static final String EXTRA_DATA = "ru.drom.baza.android.app.extra.DATA";

    /**
     * One client from the component serves every action.
     */
    public final PushClient pushClient = component.getPushClient();

    public static void enqueueInitialize(@NonNull Context context) {
        MyJobIntentService.enqueueWork(
                context, serviceClass, jobId,
                createInitializeIntent(context)
        );
    }

    /**
     * The data is the push token from HmsPushNotificationsService.onNewToken.
     */
    public static void enqueueInitializeWithData(Context context, String data) {
        MyJobIntentService.enqueueWork(
                context, serviceClass, jobId,
                createInitializeWithDataIntent(context, data)
        );
    }

    public static void enqueueRegister(@NonNull Context context) {
        MyJobIntentService.enqueueWork(
                context, serviceClass, jobId,
                createRegisterIntent(context)
        );
    }

    public static void enqueueUnregister(@NonNull Context context) {
        MyJobIntentService.enqueueWork(
                context, serviceClass, jobId,
                createUnregisterIntent(context)
        );
    }

    public static Intent createInitializeIntent(@NonNull Context context) {
        return createActionIntent(context, ACTION_INITIALIZE);
    }

    /**
     * Adds the token as an extra on an ordinary initialize Intent, so both kinds share
     * ACTION_INITIALIZE and handleIntent tells them apart by the extra.
     */
    public static Intent createInitializeWithDataIntent(@NonNull Context context, String data) {
        return createInitializeIntent(context).putExtra(EXTRA_DATA, data);
    }

    public static Intent createRegisterIntent(@NonNull Context context) {
        return createActionIntent(context, ACTION_REGISTER);
    }

    public static Intent createUnregisterIntent(@NonNull Context context) {
        return createActionIntent(context, ACTION_UNREGISTER);
    }

    /**
     * Every Intent names this class explicitly; only the action and the optional data extra
     * differ.
     */
    public static Intent createActionIntent(@NonNull Context context, @NonNull String action) {
        return new Intent(action, null, context, serviceClass);
    }

    @Override
    public void handleIntent(@NonNull Intent intent) {
        // Checked before the action, so on an unsupported client every action, including
        // unregister, is skipped.
        if (!pushClient.isSupported()) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_INITIALIZE:
                try {
                    final String data = intent.getStringExtra(EXTRA_DATA);
                    // When TextUtil.isEmpty holds for the extra, the client initializes on its
                    // own; otherwise it is initialized with the given token.
                    if (TextUtil.isEmpty(data)) {
                        pushClient.initialize();
                    } else {
                        pushClient.initializeWithToken(data);
                    }
                } catch (RuntimeException | ModelException e) {
                    SysUtils.logTaggedError(tag, "Unable to initialize push-client", e);
                }
                break;

            case ACTION_REGISTER:
                try {
                    // An uninitialized client gets initialize in place of register, and this job
                    // does not call register afterwards.
                    if (pushClient.isInitialized()) {
                        pushClient.register();
                    } else {
                        pushClient.initialize();
                    }
                } catch (RuntimeException | ModelException e) {
                    SysUtils.logTaggedError(tag, "Unable to register push-client", e);
                }
                break;

            case ACTION_UNREGISTER:
                try {
                    // When the client was never initialized, unregister is skipped without an
                    // error.
                    if (pushClient.isInitialized()) {
                        pushClient.unregister();
                    }
                } catch (RuntimeException | ModelException e) {
                    SysUtils.logTaggedError(tag, "Unable to unregister push-client", e);
                }
                break;
        }
    }

    /**
     * Turns auth broadcasts into push jobs; intentFilter matches exactly the three actions that
     * onReceive handles.
     */
    public static class BroadcastReceiver extends android.content.BroadcastReceiver {

        private static final String ACTION_AUTH_LOGGED_IN = "ru.drom.baza.android.app.broadcast.AUTH_LOGGED_IN";
        private static final String ACTION_AUTH_LOGGED_OUT = "ru.drom.baza.android.app.broadcast.AUTH_LOGGED_OUT";
        private static final String ACTION_AUTH_RING_CHANGED = "ru.drom.baza.android.app.broadcast.AUTH_RING_CHANGED";

        public static final IntentFilter intentFilter = new IntentFilter();

        static {
            intentFilter.addAction(ACTION_AUTH_LOGGED_IN);
            intentFilter.addAction(ACTION_AUTH_LOGGED_OUT);
            intentFilter.addAction(ACTION_AUTH_RING_CHANGED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action becomes the empty string, which matches no case, so the switch never
            // sees null.
            final String action = SysUtils.orDefault(intent.getAction(), "");

            switch (action) {
                case ACTION_AUTH_LOGGED_IN:
                    enqueueRegister(context);
                    break;

                // Queues unregister and then register on the same job id, so the client drops its
                // registration and registers again after logout.
                case ACTION_AUTH_LOGGED_OUT:
                    enqueueUnregister(context);
                    enqueueRegister(context);
                    break;

                // A ring change only re-registers, without unregistering first.
                case ACTION_AUTH_RING_CHANGED:
                    enqueueRegister(context);
                    break;
            }

        }
    }
}
