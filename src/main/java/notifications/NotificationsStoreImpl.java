/*
 * Builds the unread-counter loader from the pieces it is given: the app context and broadcast
 * manager for the loader, the auth-change filter for reloads, and the API with the memory and file
 * caches for the actual load.
 */
package notifications;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ApiClient;

import cache.Cache;

import personal.TabsResponse;

import results.LoaderResult;
import results.ResultLoader;

import ru.norlavia.android.app.App;

import user.UserStoreImpl;

/**
 * Unread counters through a memory and a file cache, like the user's tab counters; the loader
 * reloads on sign-in and sign-out.
 */
public class NotificationsStoreImpl implements NotificationsStore {
    public final ApiClient api;
    public final App app;
    public final LocalBroadcastManager broadcasts;
    public final Cache memory;
    public final Cache file;

    public NotificationsStoreImpl(ApiClient api, App app, LocalBroadcastManager broadcasts, Cache memory, Cache file) {
        this.api = api;
        this.app = app;
        this.broadcasts = broadcasts;
        this.memory = memory;
        this.file = file;
    }

    @Override
    public Loader<LoaderResult<TabsResponse>> createUnreadLoader() {
        // Each call builds a new loader; the lambda delays the loadTabs call with the "unread"
        // kind and this store's caches until the loader asks for data.
        return new ResultLoader<>(app, broadcasts, UserStoreImpl.authChanges(),
                () -> UserStoreImpl.loadTabs(api, "unread", memory, file));
    }
}
