/*
 * Builds the application's whole service graph in a single constructor pass and hands out the
 * shared instances through the AppComponent getters. The constructor creates the networking stack
 * first (an OkHttp client and a header-adding request executor), then auth state, then user-scoped
 * caches, then the stores, push token manager, broadcast receivers, prefetcher and repositories
 * that depend on them. Statement order is therefore dependency order. Memory caches registered
 * through addClearable and addClearableBlobCache are kept in lists that trimCaches empties under
 * memory pressure. Settings and app preferences are read from Context on every access.
 */
package app.component;

import app.push.FcmTokenManager;
import app.push.PushTokenManagerFactory;
import app.push.RetryingTokenManager;
import app.push.TokenManager;

import com.google.android.gms.analytics.Tracker;

import okhttp3.OkHttpClient;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import crash.CrashReporter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cache.BlobCache;
import cache.BoundedFileCache;
import cache.Cache;
import cache.FileBlobCache;
import cache.FileCache;
import cache.FileStore;
import cache.MemoryBlobCache;
import cache.MemoryCache;
import cache.MemoryStore;
import cache.NamespacedCache;
import cache.Store;
import cache.TwoLevelStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import config.AppConfigSource;
import config.CompositeConfigSource;
import config.ConfigSource;
import config.ConfigStore;

import data.BulletinStore;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.service.BackgroundWorker;
import ru.norlavia.android.app.service.PushNotificationsWorker;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

import suggest.ApiSuggestRepository;
import suggest.SuggestRepository;

import events.BufferedEventTracker;
import events.EventSender;
import events.EventTracker;

import prefs.AnalyticsTracker;
import prefs.PreferencesManager;

import api.ApiClient;

import appconfig.ConfigRepository;

import auth.AuthState;
import auth.AuthStateImpl;
import auth.AuthStorage;

import cachewrap.BlobCacheWrapper;
import cachewrap.CacheWrapper;
import cachewrap.UserScopedBlobCache;
import cachewrap.UserScopedCache;

import deals.DealsRepository;

import favorites.FavoritesRepository;

import interception.AuthInterceptor;

import location.GeoStorage;
import location.LocationProvider;
import location.LocationProviderImpl;

import common.Logger;

import net.HeadersRequestExecutor;
import net.NetworkInterceptor;
import net.RequestExecutor;

import notifications.NotificationsStore;
import notifications.NotificationsStoreImpl;

import prefetch.HttpPrefetcher;
import prefetch.Prefetcher;
import prefetch.QueuedPrefetcher;

import remote.RemoteService;
import remote.RemoteServiceImpl;

import urls.UrlFactory;

import user.UserStore;
import user.UserStoreImpl;

import widget.WidgetUpdater;
import widget.WidgetUpdaterImpl;

/**
 * Every field is final and assigned once in the constructor. Instance methods that read fields,
 * such as createPushRegistry or wrapWithAuth, see null for any field not yet assigned when they
 * are called.
 */
public class AppComponentImpl implements AppComponent {
    /**
     * Expected to be the App instance: the constructor casts it to App, and both preference
     * getters read their files from it.
     */
    public final Context context;
    public final FirebaseAnalytics analytics;
    public final AuthState authState;
    public final ApiClient apiClient;
    public final UserStore userStore;
    public final PreferencesManager preferencesManager;
    public final DealsRepository dealsRepository;
    public final LocationProvider locationProvider;
    public final OkHttpClient httpClient;
    public final WidgetUpdater widgetUpdater;
    public final ConfigSource configSource;
    public final RequestExecutor requestExecutor;
    public final NotificationsStore notificationsStore;
    public final ConfigRepository configRepository;
    public final AnalyticsTracker analyticsTracker;
    public final TokenManager pushRegistry;
    public final EventTracker eventTracker;
    public final LocalBroadcastManager localBroadcastManager;
    public final SuggestRepository suggestRepository;
    public final Queue pendingQueue;
    public final Prefetcher prefetchManager;
    public final CrashReporter crashReporter;
    public final FavoritesRepository favoritesRepository;
    public final ConfigStore configStore;
    public final RemoteService remoteService;
    public final AuthInterceptor authInterceptor;
    /**
     * Field initializers run before the constructor body, so these lists already exist when
     * addClearable and addClearableBlobCache are first called there; trimCaches walks all three.
     */
    public final List<BlobCache> clearableBlobCaches = new ArrayList<>();
    public final List<Cache> clearableCaches = new ArrayList<>();
    public final List<Store> clearableStores = new ArrayList<>();
    /**
     * Starts false. getRouteUnavailableFlag returns this object itself, not a snapshot of its
     * value.
     */
    public final AtomicBoolean routeUnavailableFlag = new AtomicBoolean(false);
    public final UrlFactory urlFactory;
    public final GeoStorage geoStorage;
    public final BulletinStore bulletinStore;

    /**
     * tracker is the Google Analytics Tracker and is handed only to EventSender. ctx must be the
     * App, or the cast below throws.
     */
    public AppComponentImpl(final Context ctx, final Tracker tracker) {
        context = ctx;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        pendingQueue = new LinkedList();
        File cacheDirectory = ctx.getCacheDir();
        // Both timeouts are 30 seconds. Responses are cached on disk in the okhttp subdirectory of
        // the app cache dir, with a limit of 5 * 1024 * 1024 = 5242880 bytes. NetworkInterceptor
        // is added with addInterceptor, so it runs once per call rather than once per network hop.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new NetworkInterceptor())
                .cache(new okhttp3.Cache(new File(cacheDirectory, "okhttp"), 5 * 1024 * 1024))
                .build();
        HashMap headers = new HashMap();

        // The header is the system http.agent property run through StringUtils.sanitizeHeader,
        // then a space, then DeepLinks.getAppUserAgent(). When the property is null, the literal
        // fallback text is sanitized in its place.
        headers.put("User-Agent", StringUtils.sanitizeHeader(
                SysUtils.defaultIfNull(System.getProperty("http.agent"), "No http.agent property")) + " " + DeepLinks.getAppUserAgent());
        headers.put("Accept", "application/json");

        // ApiClient and both push token managers send through this executor, not through
        // httpClient; the header map and 30000L are fixed here for all of them.
        requestExecutor = new HeadersRequestExecutor(headers, 30000L);

        // Several services below take the concrete App type rather than a Context. The cast throws
        // ClassCastException if ctx is any other Context.
        App app = (App) ctx;
        analytics = FirebaseAnalytics.getInstance(ctx);
        crashReporter = SysUtils.getCrashReporter(app);

        // authState takes localBroadcastManager and crashReporter, so both are built first. Every
        // wrapWithAuth or wrapBlobWithAuth call below reads authState and must stay after this
        // assignment.
        authState = new AuthStateImpl(new AuthStorage(ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)), localBroadcastManager, analytics, crashReporter);

        authInterceptor = new AuthInterceptor(authState);
        // routeUnavailableFlag is a field initializer, so it already exists here. The API client and this
        // component share the same flag object.
        apiClient = new ApiClient(authState, requestExecutor, 72, routeUnavailableFlag, authInterceptor);
        apiClient.setLoggingEnabled(true);
        // The wrapping order is fixed: the raw MemoryCache is first scoped per user by
        // UserScopedCache, then wrapped in CacheWrapper. The outer wrapper is the one registered
        // for trimCaches and shared by the favorites, bulletins and deals namespaces below.
        Cache userCache = addClearable(
                wrapWithCache(wrapWithAuth(
                        new MemoryCache(5L * 60 * 1000, 10))));
        // Gets the same two wrappers as userCache, over a file named counts.cache, but is not
        // passed to addClearable.
        Cache countCache = wrapWithCache(wrapWithAuth(
                new FileCache(new File(cacheDirectory, "counts.cache"), 10 * 24 * 60 * 60 * 1000L, 10, false)));

        // Added to clearableBlobCaches, which trimCaches also clears. The file-backed userFileCache is
        // not added.
        BlobCache userMemoryCache = addClearableBlobCache(
                wrapWithBlobCache(wrapBlobWithAuth(
                        new MemoryBlobCache(5L * 60 * 1000))));
        BlobCache userFileCache = wrapWithBlobCache(wrapBlobWithAuth(
                new FileBlobCache(new File(cacheDirectory, "user.cache"), 10 * 24 * 60 * 60 * 1000L, false)));

        // UserStoreImpl gets a memory cache and a file cache for each of favorites, bulletins and
        // deals. All memory-side NamespacedCaches share userCache and all file-side ones share
        // countCache, and they differ only by the namespace string.
        userStore = new UserStoreImpl(apiClient, app, localBroadcastManager, userMemoryCache, userFileCache,
                new NamespacedCache(userCache, "favorites"),
                new NamespacedCache(countCache, "favorites"),
                new NamespacedCache(userCache, "bulletins"),
                new NamespacedCache(countCache, "bulletins"),
                new NamespacedCache(userCache, "deals"),
                new NamespacedCache(countCache, "deals"));
        MemoryStore geoMemoryStore = new MemoryStore(1000L * 60 * 30, 1000L * 60 * 30);
        FileStore geoFileStore = new FileStore(new File(cacheDirectory, "geo.cache"), 1000L * 60 * 60 * 24, 1000L * 60 * 30, true);
        TwoLevelStore geoStore = new TwoLevelStore(geoMemoryStore, geoFileStore);
        // Only the MemoryCache is registered through addClearable. geoStore, built from a
        // MemoryStore and a FileStore over geo.cache, is not put in clearableStores.
        locationProvider = new LocationProviderImpl(apiClient, geoStore,
                addClearable(new MemoryCache(1000L * 60 * 60 * 24, 10)));

        // Reuses the same userCache instance that trimCaches clears and the same countCache, under
        // its own namespace strings.
        notificationsStore = new NotificationsStoreImpl(apiClient, app, localBroadcastManager,
                new NamespacedCache(userCache, "unread-notifications"),
                new NamespacedCache(countCache, "unread-notification"));

        remoteService = new RemoteServiceImpl(apiClient);
        suggestRepository = new ApiSuggestRepository(apiClient);
        // BufferedEventTracker wraps an EventSender that receives the Google Analytics tracker,
        // Firebase Analytics and the crash reporter.
        eventTracker = new BufferedEventTracker(new EventSender(app, tracker, analytics, crashReporter));
        // From this point Logger also feeds eventTracker through an EventLogSink.
        // TimeUnit.SECONDS.toMillis(10L) gives 10000.
        Logger.addSink(new SysUtils.EventLogSink(eventTracker, TimeUnit.SECONDS.toMillis(10L)));
        widgetUpdater = new WidgetUpdaterImpl(app);

        FirebaseMessaging firebaseMessaging;
        // FirebaseMessaging.getInstance throws IllegalStateException when the default FirebaseApp
        // has not been initialized. The catch initializes it from ctx and retries once; a second
        // failure propagates out of the constructor.
        try {
            firebaseMessaging = FirebaseMessaging.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(ctx);
            firebaseMessaging = FirebaseMessaging.getInstance();
        }

        // createPushRegistry reads requestExecutor and authState, so it must run after both are
        // assigned.
        pushRegistry = new RetryingTokenManager(createPushRegistry(app, firebaseMessaging));

        // LocalBroadcastManager delivers only in-process broadcasts sent through
        // localBroadcastManager, here for the actions listed in
        // PushNotificationsWorker.BroadcastReceiver.actions.
        localBroadcastManager.registerReceiver(
                new PushNotificationsWorker.BroadcastReceiver(),
                PushNotificationsWorker.BroadcastReceiver.actions);

        // On logout, cookies from DeepLinks are stored, the badge is reset to 0, user widgets are
        // refreshed and a config update is requested. The cookie step catches RuntimeException, so
        // a failure there is only logged and the later steps still run.
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    EmbeddedWebFragment.storeCookies(DeepLinks.getCookies(context));
                } catch (RuntimeException ex) {
                    Logger.error(this, "Unable to store cookies", ex);
                }

                SysUtils.setBadgeCount(app, 0);
                UserWidgetProvider.updateAll(context);
                BackgroundWorker.requestConfigUpdate(app);
            }
        }, new IntentFilter("ru.drom.baza.android.app.broadcast.AUTH_LOGGED_OUT"));

        // requestConfigUpdate runs on login here and on logout above, so it is requested on either
        // change of signed-in state.
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BackgroundWorker.requestConfigUpdate(app);
            }
        }, new IntentFilter("ru.drom.baza.android.app.broadcast.AUTH_LOGGED_IN"));
        // Per-user prefetch cache in the prefetch directory. 864000000L equals the 10 * 24 * 60 *
        // 60 * 1000L used for the other file caches, and 10485760L is 10 * 1024 * 1024.
        Cache prefetchCache = wrapWithCache(wrapWithAuth(new BoundedFileCache(new File(cacheDirectory, "prefetch"),
                864000000L, 10485760L, 1000, true)
        ));
        // Unlike prefetchCache, this one gets no UserScopedCache layer. 2592000000L is 30 * 24 *
        // 60 * 60 * 1000L.
        Cache prefetchResCache = wrapWithCache(new BoundedFileCache(new File(cacheDirectory, "prefetch-res"),
                2592000000L, 10485760L, 1000, false));
        // QueuedPrefetcher wraps an HttpPrefetcher that is given httpClient rather than
        // requestExecutor, so prefetch calls pass through the OkHttp disk cache and
        // NetworkInterceptor.
        prefetchManager = new QueuedPrefetcher(new HttpPrefetcher(httpClient, prefetchCache, prefetchResCache, localBroadcastManager));
        analyticsTracker = new AnalyticsTracker(app, authState);

        // preferencesManager, favoritesRepository and both token managers all read the settings
        // file through getSettingsPreferences.
        preferencesManager = new PreferencesManager(app, getSettingsPreferences(), localBroadcastManager);
        configRepository = new ConfigRepository(ctx, app, authState);
        configStore = new ConfigStore(app.getSharedPreferences("config", Context.MODE_PRIVATE));
        // configStore is built on the line above because CompositeConfigSource takes it as the
        // first array element, ahead of AppConfigSource.
        configSource = new CompositeConfigSource(new ConfigSource[]{configStore, new AppConfigSource(app)});
        // Placed late because it takes pushRegistry, notificationsStore, configRepository,
        // authState and eventTracker, all of which must already be assigned.
        dealsRepository = new DealsRepository(app, pushRegistry, notificationsStore, configRepository, authState,
                getAppPreferences(), localBroadcastManager, eventTracker);
        // 604800000L is 7 * 24 * 60 * 60 * 1000L.
        favoritesRepository = new FavoritesRepository(app, getSettingsPreferences(), apiClient, 604800000L);

        // Crash reports are tagged with the auth state as it is at construction: the user id, the
        // user name (an empty string when null), and user_ring only when getUserInfo returns
        // non-null.
        crashReporter.setUserId(String.valueOf(authState.getUserId()));
        crashReporter.setCustomKey("user_name", SysUtils.defaultIfNull(authState.getUserName(), ""));

        AuthState.UserInfo info = authState.getUserInfo();
        if (info != null) {
            crashReporter.setCustomKey("user_ring", info.ring);
        }

        // The start count is incremented before it is read, so the value sent as count_starts
        // already contains this construction's increment.
        preferencesManager.incrementStartCount();
        crashReporter.setCustomNumber("count_starts", preferencesManager.getStartCount());
        crashReporter.setCustomKey("model", Build.MODEL);

        urlFactory = new UrlFactory(app);
        // geoStorage uses its own geo preference file. bulletinStore reads app_pref through
        // getAppPreferences, the same file DealsRepository receives.
        geoStorage = new GeoStorage(app, app.getSharedPreferences("geo", Context.MODE_PRIVATE));
        bulletinStore = new BulletinStore(getAppPreferences());
    }

    /**
     * Static because it needs no instance state. It is the outermost layer over every Cache built
     * in the constructor except the one passed to LocationProviderImpl.
     */
    public static Cache wrapWithCache(Cache cache) {
        return new CacheWrapper(cache);
    }

    public static BlobCache wrapWithBlobCache(BlobCache cache) {
        return new BlobCacheWrapper(cache);
    }

    /**
     * Returns its argument so the registration can wrap the construction expression. The list does
     * not check for duplicates, so a cache added twice is cleared twice.
     */
    public BlobCache addClearableBlobCache(BlobCache cache) {
        clearableBlobCaches.add(cache);
        return cache;
    }

    /**
     * Instance method because the UserScopedCache needs the authState field as it stands at the
     * moment of the call.
     */
    public Cache wrapWithAuth(Cache cache) {
        return new UserScopedCache(cache, authState);
    }

    public BlobCache wrapBlobWithAuth(BlobCache cache) {
        return new UserScopedBlobCache(cache, authState);
    }

    @Override
    public ConfigSource getConfigSource() {
        return configSource;
    }

    @Override
    public UserStore getUserStore() {
        return userStore;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    public FavoritesRepository getFavoritesRepository() {
        return favoritesRepository;
    }

    @Override
    public ApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    /**
     * Looks the preferences up on every call instead of holding a field.
     */
    @Override
    public SharedPreferences getAppPreferences() {
        return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    @Override
    public EventTracker getEventTracker() {
        return eventTracker;
    }

    @Override
    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    @Override
    public NotificationsStore getNotificationsStore() {
        return notificationsStore;
    }

    @Override
    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    @Override
    public DealsRepository getDealsRepository() {
        return dealsRepository;
    }

    @Override
    public ConfigRepository getConfigRepository() {
        return configRepository;
    }

    @Override
    public WidgetUpdater getWidgetUpdater() {
        return widgetUpdater;
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    @Override
    public SuggestRepository getSuggestRepository() {
        return suggestRepository;
    }

    @Override
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public AtomicBoolean getRouteUnavailableFlag() {
        return routeUnavailableFlag;
    }

    /*
     Releases in-memory caches when the system reports memory pressure
     (running low to running critical, or moderate and above).
    */
    @Override
    public void trimCaches(int level) {
        // Clears at TRIM_MEMORY_RUNNING_LOW through TRIM_MEMORY_RUNNING_CRITICAL (10 to 15) and at
        // TRIM_MEMORY_MODERATE (60) and above. For example, TRIM_MEMORY_RUNNING_MODERATE (5),
        // TRIM_MEMORY_UI_HIDDEN (20) and TRIM_MEMORY_BACKGROUND (40) clear nothing.
        if ((level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            // Only caches registered through addClearableBlobCache and addClearable are cleared. File-backed
            // caches not in these lists keep their contents.
            for (BlobCache cache : clearableBlobCaches) {
                cache.clear();
            }
            for (Cache cache : clearableCaches) {
                cache.clear();
            }
            for (Store cache : clearableStores) {
                cache.clear();
            }
        }
    }

    @Override
    public TokenManager getPushRegistry() {
        return pushRegistry;
    }

    @Override
    public Queue getPendingQueue() {
        return pendingQueue;
    }

    @Override
    public AuthState getAuthState() {
        return authState;
    }

    @Override
    public Prefetcher getPrefetcher() {
        return prefetchManager;
    }

    @Override
    public UrlFactory urlFactory() {
        return urlFactory;
    }

    @Override
    public GeoStorage getGeoStorage() {
        return geoStorage;
    }

    @Override
    public BulletinStore bulletinStore() {
        return bulletinStore;
    }

    /**
     * Always constructs the FCM manager first. It is returned when Play services are available,
     * and also when PushTokenManagerFactory reports the alternative unsupported, so the
     * alternative is created only when Play services are missing and isSupported is true. Both
     * receive the same executor, auth state, settings preferences and 72.
     */
    public final TokenManager createPushRegistry(App app,
                                                 FirebaseMessaging firebaseMessaging) {
        TokenManager firebaseRegistry = new FcmTokenManager(
                app, requestExecutor,
                authState,
                firebaseMessaging,
                "YOUR_PUSH_APP_ID",
                getSettingsPreferences(),
                72);

        if (FcmTokenManager.isPlayServicesAvailable(app)) {
            return firebaseRegistry;
        }

        if (!PushTokenManagerFactory.isSupported(app)) {
            return firebaseRegistry;
        }

        return PushTokenManagerFactory.createTokenManager(
                app, requestExecutor, authState,
                "YOUR_ALT_PUSH_APP_ID",
                getSettingsPreferences(),
                72);
    }

    /**
     * Like getAppPreferences, this is fetched from Context on each call. Android returns the same
     * SharedPreferences instance for the same name, so every caller shares one settings file.
     */
    public SharedPreferences getSettingsPreferences() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Counterpart of addClearableBlobCache for Cache: it returns the argument so the call can wrap
     * an expression inline.
     */
    public Cache addClearable(Cache cache) {
        clearableCaches.add(cache);
        return cache;
    }
}
