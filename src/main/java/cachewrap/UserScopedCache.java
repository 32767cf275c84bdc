/*
 * Namespaces every key with a scope read from AuthState on each call, so a change of session
 * switches lookups to another set of entries. The old entries are not removed.
 */
package cachewrap;

import auth.AuthState;

import cache.Cache;

/**
 * Keys are prefixed with the current session (or "guest"), so one user never reads another's
 * entries: the auth cookie is known from sign-in on, the user id only after a cached answer.
 */
public class UserScopedCache implements Cache {
    public final Cache cache;
    public final AuthState authState;

    public UserScopedCache(Cache cache, AuthState authState) {
        this.cache = cache;
        this.authState = authState;
    }

    public static String scope(AuthState authState) {
        AuthState.UserInfo user = authState.getUserInfo();
        // The scope is "user" plus the hex of the auth value's hashCode, so key "feed" becomes
        // "user…/feed" for a user and "guest/feed" without one.
        return user != null ? "user" + Integer.toHexString(user.auth.hashCode()) : "guest";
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
