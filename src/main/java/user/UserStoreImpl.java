/*
 * Three loaders share one read path: memory cache, then the API, then the file cache as a fallback
 * when the network is down. The user info uses single-value caches, while tab counts use caches
 * keyed by kind. Every loader listens for the sign-in and sign-out broadcasts from authChanges.
 */
package user;

import android.content.IntentFilter;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import auth.AuthStateImpl;

import cache.BlobCache;
import cache.Cache;

import data.UserInfo;

import personal.TabsResponse;

import results.LoaderResult;
import results.ResultLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;

/**
 * Reads through a short-lived memory cache; on a miss asks the API and writes both caches. When
 * the API cannot be reached, the long-lived file cache answers. The caches are per user, and the
 * loaders reload on sign-in and sign-out.
 */
public class UserStoreImpl implements UserStore {
    public final ApiClient api;
    public final App app;
    public final LocalBroadcastManager broadcasts;
    /**
     * The user caches hold one JSON string each; the tab caches are keyed by kind, so "personal"
     * and "sold" entries cannot collide.
     */
    public final BlobCache userMemory;
    public final BlobCache userFile;
    public final Cache bulletinsMemory;
    public final Cache bulletinsFile;
    public final Cache dealsMemory;
    public final Cache dealsFile;

    public UserStoreImpl(ApiClient api, App app, LocalBroadcastManager broadcasts, BlobCache userMemory, BlobCache userFile,
                         Cache favoritesMemory, Cache favoritesFile, Cache bulletinsMemory, Cache bulletinsFile,
                         Cache dealsMemory, Cache dealsFile) {
        this.api = api;
        this.app = app;
        this.broadcasts = broadcasts;
        this.userMemory = userMemory;
        this.userFile = userFile;
        this.bulletinsMemory = bulletinsMemory;
        this.bulletinsFile = bulletinsFile;
        this.dealsMemory = dealsMemory;
        this.dealsFile = dealsFile;
    }

    @Override
    public Loader<LoaderResult<TabsResponse>> createPersonalLoader() {
        // The personal loader reads the bulletin caches under the key "personal".
        return new ResultLoader<>(app, broadcasts, authChanges(),
                () -> loadTabs(api, "personal", bulletinsMemory, bulletinsFile));
    }

    @Override
    public Loader<LoaderResult<TabsResponse>> createSoldLoader() {
        // The sold loader reads the deal caches under the key "sold".
        return new ResultLoader<>(app, broadcasts, authChanges(),
                () -> loadTabs(api, "sold", dealsMemory, dealsFile));
    }

    @Override
    public Loader<LoaderResult<UserInfo>> createUserInfoLoader() {
        // Signed out there is no user to ask for: null data, so the user row shows the sign-in.
        return new ResultLoader<>(app, broadcasts, authChanges(), () -> api.authState.isSignedIn() ? getUserInfo() : null);
    }

    public UserInfo getUserInfo() throws ModelException {
        // A memory hit skips the network and goes straight to parsing below.
        String json = userMemory.get();
        if (json == null) {
            try {
                UserInfo info = api.getUserInfo();
                // The info is serialised before caching; a JSONException here becomes a
                // FatalException, and the fetched info is not returned.
                json = info.toJson().toString();
                userMemory.put(json);
                // Both caches get the same JSON, so a later fallback reads what was last fetched.
                userFile.put(json);
                return info;
            } catch (JSONException e) {
                throw new FatalException("Unable to store user info", e);
            } catch (ConnectionException | TemporaryUnavailableException e) {
                json = userFile.get();
                if (json == null) {
                    // With no cached copy the original network error is rethrown.
                    throw e;
                }
            }
        }
        try {
            // Both the memory hit and the file fallback are parsed here, so a corrupted cache
            // entry surfaces as a FatalException.
            return UserInfo.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new FatalException("Unable to parse cached user info", e);
        }
    }

    /**
     * The counts of one kind of tabs ("personal", "sold", "unread") through the two caches.
     */
    public static TabsResponse loadTabs(ApiClient api, String kind, Cache memory, Cache file) throws ModelException {
        // A memory hit skips the API; a miss fetches from it and writes both caches under the same
        // key.
        String json = memory.get(kind);
        if (json == null) {
            try {
                TabsResponse response = api.getTabs(kind);
                json = response.toJson();
                memory.put(kind, json);
                file.put(kind, json);
                return response;
            } catch (ConnectionException | TemporaryUnavailableException e) {
                json = file.get(kind);
                if (json == null) {
                    throw e;
                }
            }
        }
        try {
            return TabsResponse.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new FatalException("Unable to parse cached counters", e);
        }
    }

    public static IntentFilter authChanges() {
        // One filter holds both actions, so the loader reloads on sign-in and on sign-out alike.
        IntentFilter filter = new IntentFilter(AuthStateImpl.ACTION_LOGGED_IN);
        filter.addAction(AuthStateImpl.ACTION_LOGGED_OUT);
        return filter;
    }
}
