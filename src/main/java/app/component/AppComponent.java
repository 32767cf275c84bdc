/*
 * Declares the app-wide service graph as one getter per shared service, store, flag or queue, plus
 * trimCaches for releasing memory. AppComponentImpl builds every service once in its constructor
 * and these getters return those same instances; getAppPreferences is the exception and looks its
 * preferences up on each call. Callers reach the graph through the static get, which goes via the
 * App singleton.
 */
package app.component;

import app.push.TokenManager;

import suggest.SuggestRepository;

import okhttp3.OkHttpClient;

import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import api.ApiClient;

import appconfig.ConfigRepository;

import auth.AuthState;

import config.ConfigSource;
import config.ConfigStore;

import data.BulletinStore;

import deals.DealsRepository;

import events.EventTracker;

import favorites.FavoritesRepository;

import location.GeoStorage;
import location.LocationProvider;

import notifications.NotificationsStore;

import prefetch.Prefetcher;

import prefs.AnalyticsTracker;
import prefs.PreferencesManager;

import ru.norlavia.android.app.App;

import urls.UrlFactory;

import user.UserStore;

import widget.WidgetUpdater;

public interface AppComponent {
    UserStore getUserStore();

    ConfigStore getConfigStore();

    FavoritesRepository getFavoritesRepository();

    ApiClient getApiClient();

    PreferencesManager getPreferencesManager();

    WidgetUpdater getWidgetUpdater();

    ConfigSource getConfigSource();

    LocationProvider getLocationProvider();

    NotificationsStore getNotificationsStore();

    SharedPreferences getAppPreferences();

    AnalyticsTracker getAnalyticsTracker();

    EventTracker getEventTracker();

    AuthState getAuthState();

    DealsRepository getDealsRepository();

    ConfigRepository getConfigRepository();

    LocalBroadcastManager getLocalBroadcastManager();

    SuggestRepository getSuggestRepository();

    OkHttpClient getHttpClient();

    AtomicBoolean getRouteUnavailableFlag();

    void trimCaches(int level);

    TokenManager getPushRegistry();

    Queue getPendingQueue();

    Prefetcher getPrefetcher();

    UrlFactory urlFactory();

    GeoStorage getGeoStorage();

    BulletinStore bulletinStore();

    /**
     * Static entry point, so callers need no Context. It returns whatever component the App
     * singleton currently holds, so every caller shares one graph.
     */
    static AppComponent get() {
        return App.getInstance().getComponent();
    }
}
