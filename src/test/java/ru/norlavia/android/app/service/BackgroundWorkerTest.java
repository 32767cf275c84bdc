/*
 * Tests BackgroundWorker's two jobs: storing the fetched config in ConfigStore, and sending the
 * advertising id. The send is throttled by the time of the last send, kept in the "settings"
 * preferences. sends() idles the main looper, then counts the advertising requests StubServer has
 * logged.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.component.AppComponent;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.util.DeepLinks;
import server.StubServer;

public class BackgroundWorkerTest extends AppTestBase {
    static long sends() {
        shadowOf(Looper.getMainLooper()).idle();
        return StubServer.requests.stream().filter("POST api.example/advertising"::equals).count();
    }

    @Test
    public void configIsStoredAndAdvertisingIdSentOncePerIntervalAndDaily() throws Exception {
        AppComponent component = AppComponent.get();
        BackgroundWorker.requestConfigUpdate(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StubServer.data.getJSONObject("config").getString("supportUrl"), component.getConfigStore().preferences.getString("supportUrl", null));

        BackgroundWorker.requestAdvertisingIdSend(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(),
                StubServer.advertisingIds.get(component.getAuthState().getDeviceId()));
        List<WorkInfo> daily = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(DeepLinks.PREFIX + ".work.SEND_ADVERTISING_ID").get();
        // The daily unique work stays scheduled after the send rather than being cancelled.
        assertNotEquals(WorkInfo.State.CANCELLED, daily.get(0).getState());
        // intervalDuration is in milliseconds, so one day is 86,400,000.
        assertEquals(TimeUnit.DAYS.toMillis(1), WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                .getWorkSpec(daily.get(0).getId().toString()).intervalDuration);

        // Within the interval of the last send nothing goes; once it has passed the id goes again.
        StubServer.requests.clear();
        BackgroundWorker.requestAdvertisingIdSend(context);
        // No request goes out right after a send, because the last send is still within the
        // interval.
        assertEquals(0, sends());
        context.getSharedPreferences("settings", 0).edit()
                .putLong("advertising_id_sent", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        BackgroundWorker.requestAdvertisingIdSend(context);
        // Exactly one request shows that the id is sent again once the interval has passed.
        assertEquals(1, sends());
    }
}
