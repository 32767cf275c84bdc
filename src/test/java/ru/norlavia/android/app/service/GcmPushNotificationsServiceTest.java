/*
 * Drives the push service directly through its Firebase callbacks and reads the outcome from the
 * shadowed NotificationManager and StubServer. receive posts a RemoteMessage and returns the
 * notification shown under the id's hashCode, or null if none was posted; shown uses the same
 * lookup. The first test covers token registration, the shown texts, the tap intent and server
 * confirmation. The second forces a pre-Oreo SDK level and checks the quiet-hours, sound and
 * on/off settings kept in the app_pref preferences.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;

import app.component.AppComponent;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.ui.activity.DialogViewActivity;
import ru.norlavia.android.app.util.DeepLinks;
import server.StubServer;

public class GcmPushNotificationsServiceTest extends AppTestBase {
    GcmPushNotificationsService service;

    Notification receive(String id, Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data, id));
        // Notifications are keyed by id.hashCode(), so the message id alone finds the one posted
        // for it.
        return shown(id);
    }

    Notification shown(String id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
    }

    @Test
    public void newTokenRegistersAndPushIsShownAndConfirmed() {
        service = Robolectric.buildService(GcmPushNotificationsService.class).create().get();
        service.onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        // Registration goes out through main-looper work, and StubServer.devices maps the
        // registered token to the account name, which is guest while signed out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("guest", StubServer.devices.get(AppComponent.get().getPushRegistry().getToken()));

        // nanoTime makes the id unique, so a notification left from an earlier run cannot satisfy
        // the assertions.
        String url = "https://board.example/personal/messaging/7", id = "b-" + System.nanoTime();
        Notification shown = receive(id, Map.of("title", "Новое сообщение", "message", "Привет", "url", url));
        assertEquals("Новое сообщение", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", shown.extras.getString(Notification.EXTRA_TEXT));
        // The expected tap intent is the one the URL factory builds for the pushed url, plus
        // NEW_TASK and the notification id under the DeepLinks extra. toUri(0) compares action,
        // data, component, flags and extras in one string.
        Intent expected = AppComponent.get().urlFactory().forUrl(url, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DeepLinks.PREFIX + ".extra.NOTIFICATION_ID", id.hashCode());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(expected.toUri(0), tap.toUri(0));
        assertTrue(StubServer.confirmedBroadcasts.contains(id));
        // The screen the tap opens removes the notification.
        Robolectric.buildActivity(DialogViewActivity.class, tap).setup();
        assertNull(shown(id));
    }

    @Test
    public void belowOreoInAppSwitchAndQuietHoursApply() {
        service = Robolectric.buildService(GcmPushNotificationsService.class).create().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to N_MR1 by reflection and restored in finally, so other tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // The stored start is minutes since midnight minus 30, wrapped into one day: at 00:10
            // that is (10 + 1440 - 30) % 1440 = 1420, i.e. 23:40, so a one-hour window is still
            // open now.
            Calendar now = Calendar.getInstance();
            // Quiet hours began half an hour ago and last an hour: the push comes without sound.
            context.getSharedPreferences("app_pref", 0).edit().putLong("notification_silence_start",
                    (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 24 * 60 - 30) % (24 * 60))
                    .putInt("notification_silence_hours", 1).commit();
            // An empty payload has no url, so the tap intent must lead to the home screen.
            Notification quiet = receive("quiet", Map.of());
            // defaults of 0 means no sound, vibration or lights were requested during quiet hours.
            assertEquals(0, quiet.defaults);
            assertEquals(AppComponent.get().urlFactory().forHome().getComponent(),
                    shadowOf(quiet.contentIntent).getSavedIntent().getComponent());

            // Zero hours closes the quiet window, so the next push asks for DEFAULT_ALL.
            context.getSharedPreferences("app_pref", 0).edit().putInt("notification_silence_hours", 0).commit();
            assertEquals(Notification.DEFAULT_ALL, receive("loud", Map.of()).defaults);

            context.getSharedPreferences("app_pref", 0).edit().putBoolean("notifications", false).commit();
            // With notifications switched off nothing is posted, so receive returns null.
            assertNull(receive("off", Map.of()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
