/*
 * Supplies the device token from FirebaseMessaging and reports push availability through a Google
 * Play Services check. fetchInstanceToken first polls getToken ten times with 500 ms pauses and
 * takes an already completed, valid result. If none comes, it falls back to awaitInstanceToken,
 * which waits up to 30 seconds on a completion listener. Both paths block the calling thread.
 */
package app.push;

import net.RequestExecutor;

import auth.AuthState;

import helpers.UiUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Takes the token from FirebaseMessaging. The push service counts as available only when the check
 * returns ConnectionResult.SUCCESS.
 */
public class FcmTokenManager extends BaseTokenManager {

    /**
     * Source of every token request; getToken is called anew on each poll and on each await.
     */
    public final FirebaseMessaging firebaseMessaging;

    public FcmTokenManager(Context context,
                           RequestExecutor client,
                           AuthState userSession,
                           FirebaseMessaging firebaseMessaging,
                           String authToken,
                           SharedPreferences preferences,
                           int appVersion) {

        super(context, client, userSession, authToken, preferences, appVersion);
        this.firebaseMessaging = firebaseMessaging;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other code it shows either the dialog
     * built for that code or a message, depending on the check of the code, and returns false.
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean checkPlayServicesWithDialog(final Activity activity, int requestCode) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int code = gApi.isGooglePlayServicesAvailable(activity);
        if (code != ConnectionResult.SUCCESS) {
            // User-resolvable codes get the platform's dialog when one is built; other codes only
            // show the error_play_services toast.
            if (gApi.isUserResolvableError(code)) {
                SysUtils.runIfNotNull(gApi.getErrorDialog(activity, code, requestCode), dialog -> dialog.show());

            } else {
                UiUtils.showToast(R.string.error_play_services, activity);
            }

            return false;

        } else {
            return true;
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        final int code;
        try {
            // A RuntimeException from the check is logged and treated as unavailable, so
            // isAvailable does not propagate it.
            code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (RuntimeException e) {
            SysUtils.logError(FcmTokenManager.class.getSimpleName(), "Unable to check GCM availability", e);
            return false;
        }

        return code == ConnectionResult.SUCCESS;
    }

    @Override
    public boolean isAvailable() {
        return isPlayServicesAvailable(context);
    }

    @Override
    public String fetchInstanceToken() throws TemporaryUnavailableException {

        // In the worst case the loop spends ten 500 ms pauses, about 5 seconds, before the
        // 30-second wait, because a pause follows even the tenth attempt.
        for (int i = 0; i < 10; i++) {
            try {
                Task<String> task = firebaseMessaging.getToken();
                // A task that has not completed yet reports false here, so only a result that is
                // already available is taken, and invalid values are skipped too.
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    if (isValidToken(token)) {
                        return token;
                    }
                }

            } catch (RuntimeException e) {
                // A RuntimeException ends polling at once instead of waiting for the next attempt.
                throw new TemporaryUnavailableException("Unable to get InstanceId token", e);
            }

            // пауза 500ms
            SystemClock.sleep(500L);
        }

        final String instanceId = awaitInstanceToken();
        // Null means the awaited task completed without success.
        if (instanceId == null) {
            throw new TemporaryUnavailableException("Unable to get InstanceId token", null);
        } else {
            return instanceId;
        }
    }

    public final String awaitInstanceToken() throws TemporaryUnavailableException {
        final AtomicReference<String> instanceIdRef = new AtomicReference<>();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Play Services runs this listener on the main thread, so calling this method from the
        // main thread blocks until the timeout.
        firebaseMessaging.getToken()
            .addOnCompleteListener(task -> {
                // A failed task leaves the reference null but still releases the latch, so the
                // caller returns at once instead of waiting out the 30 seconds.
                if (task.isSuccessful()) {
                    instanceIdRef.set(task.getResult());
                }
                countDownLatch.countDown();
            });

        try {
            if (!countDownLatch.await(30L, TimeUnit.SECONDS)) {
                throw new TemporaryUnavailableException("InstanceId await timeout", null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into
            // TemporaryUnavailableException.
            Thread.currentThread().interrupt();
            throw new TemporaryUnavailableException("Interrupted get InstanceId token", null);
        }

        // Unlike the polling loop, this result is not checked with isValidToken.
        return instanceIdRef.get();
    }
}
