/*
 * Rate-limits sending of the advertising id. sendAdvertisingId compares now with the saved
 * last-send time, asks AdvertisingIdClient for the id, posts it through ApiClient, and only then
 * saves the time.
 */
package favorites;

import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import api.ApiClient;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Sends the device's advertising id to the server at most once per interval; the time of the last
 * send is kept in the "settings" preferences.
 */
public class FavoritesRepository {
    public final App app;
    public final SharedPreferences preferences;
    public final ApiClient api;
    public final long intervalMs;

    public FavoritesRepository(App app, SharedPreferences preferences, ApiClient api, long intervalMs) {
        this.app = app;
        this.preferences = preferences;
        this.api = api;
        this.intervalMs = intervalMs;
    }

    /**
     * Nothing is sent when the user limits ad tracking.
     */
    public synchronized void sendAdvertisingId() throws ModelException {
        long now = System.currentTimeMillis();
        // E.g. with intervalMs of one day and a send an hour ago, the call returns at once. The
        // default of 0 lets the first call through.
        if (now - preferences.getLong("advertising_id_sent", 0) < intervalMs) {
            return;
        }

        // getAdvertisingIdInfo blocks on Google Play services and throws on the main thread, so
        // callers must run this on another thread.
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(app);
        if (info.isLimitAdTrackingEnabled() || info.getId() == null) {
            return;
        }

        api.sendAdvertisingId(info.getId());
        // The time is saved only after the API call returns, so a throwing send is retried on the
        // next call.
        preferences.edit().putLong("advertising_id_sent", now).apply();
    }
}
