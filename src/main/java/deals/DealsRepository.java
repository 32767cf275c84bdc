/*
 * Turns a push payload into a system notification whose tap opens the pushed url through
 * UrlFactory, then confirms the push id to TokenManager. show uses the API level to decide whether
 * the in-app switch and isQuietTime apply or the notification channel decides. It then builds the
 * tap intent, posts the notification and tracks ga_event_push_shown.
 */
package deals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.push.TokenManager;

import appconfig.ConfigRepository;

import auth.AuthState;

import core.mobile.app.base.util.TimeUtils;

import events.EventTracker;

import java.util.Calendar;

import notifications.NotificationsStore;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.SysUtils;

import urls.UrlFactory;

/**
 * Shows incoming pushes as notifications and confirms their reception to the server.
 */
public class DealsRepository {
    public static final String CHANNEL_ID = "push";

    public final App app;
    public final TokenManager pushRegistry;
    public final SharedPreferences preferences;
    public final EventTracker eventTracker;

    public DealsRepository(App app, TokenManager pushRegistry, NotificationsStore notificationsStore,
                           ConfigRepository configRepository, AuthState authState, SharedPreferences preferences,
                           LocalBroadcastManager broadcastManager, EventTracker eventTracker) {
        this.app = app;
        this.pushRegistry = pushRegistry;
        this.preferences = preferences;
        this.eventTracker = eventTracker;
    }

    /**
     * The data carries "title", "message" and the "url" a tap opens (the home without one). Below
     * API 26 the in-app "notifications" switch can turn pushes off and the quiet hours
     * ("notification_silence" settings) mute them; from API 26 the channel's system settings
     * decide. Reception is confirmed either way.
     */
    public void show(Bundle data, String id) {
        // Notification channels exist only from API 26 (O). Below it, the app's own preferences
        // stand in for the channel settings.
        boolean inAppSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        if (!inAppSettings || preferences.getBoolean("notifications", true)) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!inAppSettings) {
                // Creating a channel with an existing id does not reset the user's choices for it,
                // so this runs on every push.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        app.getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_DEFAULT));
            }

            UrlFactory urls = app.getComponent().urlFactory();
            String url = data.getString("url");
            Intent intent = url != null ? urls.forUrl(url, null) : urls.forHome();
            // The screen that opens cancels the notification whose id its extra carries.
            int notificationId = id != null ? id.hashCode() : 0;
            // The notification id doubles as the PendingIntent request code, so each push id gets
            // its own intent. With FLAG_UPDATE_CURRENT, a repeat of the same id replaces both the
            // notification and the intent's extras. A null id shares slot 0.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(DeepLinks.PREFIX + ".extra.NOTIFICATION_ID", notificationId);
            PendingIntent tap = PendingIntent.getActivity(app, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // From API 26 the channel's sound settings apply, so silence is decided here only on
            // older systems. setDefaults(0) then drops sound, vibration and lights.
            boolean silent = inAppSettings && isQuietTime();
            manager.notify(notificationId, new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(data.getString("title", app.getString(R.string.app_name)))
                    .setContentText(data.getString("message"))
                    .setDefaults(silent ? 0 : NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .build());
            eventTracker.track(R.string.ga_event_push_shown);
        }

        // Confirmation runs even when the notification was suppressed. A failure is only logged,
        // so show never throws because of it.
        if (id != null) {
            try {
                pushRegistry.confirmBroadcast(id);
            } catch (ModelException | RuntimeException e) {
                SysUtils.logWarning("DealsRepository", "Unable to confirm push reception", e);
            }
        }
    }

    /**
     * The quiet hours as the settings screen keeps them: "notification_silence_start" (minutes
     * since midnight, 22:00 until set) and "notification_silence_hours" (0, none, until set).
     */
    public boolean isQuietTime() {
        Calendar now = Calendar.getInstance();
        long minutes = TimeUtils.packTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Adding 1440 before the remainder keeps the result non-negative across midnight. E.g.
        // with start 1320 and 8 hours (480): 01:00 (60) gives 180, quiet; 07:00 (420) gives 540,
        // not quiet; 21:59 gives 1439.
        long sinceStart = (minutes - preferences.getLong("notification_silence_start", 1320) + 24 * 60) % (24 * 60);
        return sinceStart < preferences.getInt("notification_silence_hours", 0) * 60L;
    }
}
