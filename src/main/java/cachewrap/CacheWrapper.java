/*
 * Puts every call on a keyed Cache under this wrapper's monitor, so concurrent callers never reach
 * the wrapped cache at the same time. Any RuntimeException from the wrapped cache is passed to
 * SysUtils.logWarning and does not propagate.
 */
package cachewrap;

import cache.Cache;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Serializes access and keeps cache failures (a damaged or unwritable file) away from callers: a
 * failed read is a miss, a failed write is dropped.
 */
public class CacheWrapper implements Cache {
    public final Cache cache;

    public CacheWrapper(Cache cache) {
        this.cache = cache;
    }

    @Override
    public synchronized String get(String key) {
        try {
            return cache.get(key);
        } catch (RuntimeException e) {
            SysUtils.logWarning("CacheWrapper", "Unable to read cache", e);
            // Only RuntimeException is caught; an Error from the wrapped cache still reaches the
            // caller.
            return null;
        }
    }

    @Override
    public synchronized void put(String key, String value) {
        try {
            cache.put(key, value);
        } catch (RuntimeException e) {
            // The value is not retried or kept anywhere else, so the next get for this key may
            // return null or an older value.
            SysUtils.logWarning("CacheWrapper", "Unable to write cache", e);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            cache.clear();
        } catch (RuntimeException e) {
            SysUtils.logWarning("CacheWrapper", "Unable to clear cache", e);
        }
    }
}
