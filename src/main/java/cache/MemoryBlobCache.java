/*
 * Keeps the single value as the only entry of a MemoryCache with room for one entry, under a fixed
 * key.
 */
package cache;

public class MemoryBlobCache implements BlobCache {
    public final MemoryCache cache;

    public MemoryBlobCache(long ttlMs) {
        cache = new MemoryCache(ttlMs, 1);
    }

    @Override
    public String get() {
        return cache.get("");
    }

    @Override
    public void put(String value) {
        cache.put("", value);
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
