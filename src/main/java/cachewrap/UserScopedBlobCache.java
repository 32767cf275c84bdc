/*
 * Stores one value behind a scope line from UserScopedCache.scope. put writes the scope, a newline
 * and then the value; get strips that line, or returns null when the line differs from the current
 * scope.
 */
package cachewrap;

import auth.AuthState;

import cache.BlobCache;

/**
 * The value is stored with its user's scope on the first line and reads as absent for any other
 * user.
 */
public class UserScopedBlobCache implements BlobCache {
    public final BlobCache cache;
    public final AuthState authState;

    public UserScopedBlobCache(BlobCache cache, AuthState authState) {
        this.cache = cache;
        this.authState = authState;
    }

    @Override
    public String get() {
        String value = cache.get();
        String prefix = UserScopedCache.scope(authState) + "\n";
        // E.g. a stored "guest\nabc" reads as "abc" for a guest, and as null once a user signs in,
        // without being cleared.
        return value != null && value.startsWith(prefix) ? value.substring(prefix.length()) : null;
    }

    @Override
    public void put(String value) {
        cache.put(UserScopedCache.scope(authState) + "\n" + value);
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
