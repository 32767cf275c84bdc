package cachewrap;

import auth.AuthState;

import cache.Cache;

/**
 * Keys are prefixed with the current user (or "guest"), so one user never reads another's entries.
 */
public class UserScopedCache implements Cache {
    public final Cache cache;
    public final AuthState authState;

    public UserScopedCache(Cache cache, AuthState authState) {
        this.cache = cache;
        this.authState = authState;
    }

    public static String scope(AuthState authState) {
        Long userId = authState.getUserId();
        return userId != null ? "user" + userId : "guest";
    }

    @Override
    public String get(String key) {
        return cache.get(scope(authState) + "/" + key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(scope(authState) + "/" + key, value);
    }

    /**
     * Empties the entries of every user.
     */
    @Override
    public void clear() {
        cache.clear();
    }
}
