/*
 * Wraps a single-value BlobCache so that its get, put and clear run one at a time on this
 * wrapper's monitor. A RuntimeException from the wrapped cache is passed to SysUtils.logWarning
 * instead of reaching the caller.
 */
package cachewrap;

import cache.BlobCache;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Same as CacheWrapper, for one value.
 */
public class BlobCacheWrapper implements BlobCache {
    public final BlobCache cache;

    public BlobCacheWrapper(BlobCache cache) {
        this.cache = cache;
    }

    @Override
    public synchronized String get() {
        try {
            return cache.get();
        } catch (RuntimeException e) {
            SysUtils.logWarning("BlobCacheWrapper", "Unable to read cache", e);
            // A failed read looks like an empty cache, so callers take their usual miss path.
            return null;
        }
    }

    @Override
    public synchronized void put(String value) {
        try {
            cache.put(value);
        } catch (RuntimeException e) {
            SysUtils.logWarning("BlobCacheWrapper", "Unable to write cache", e);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            cache.clear();
        } catch (RuntimeException e) {
            SysUtils.logWarning("BlobCacheWrapper", "Unable to clear cache", e);
        }
    }
}
