/*
 * MemoryCache with no entry limit; getFresh reads with the refresh age, get with the TTL.
 */
package cache;

public class MemoryStore extends MemoryCache implements Store {
    public final long refreshMs;

    public MemoryStore(long ttlMs, long refreshMs) {
        super(ttlMs, Integer.MAX_VALUE);
        this.refreshMs = refreshMs;
    }

    @Override
    public String getFresh(String key) {
        return get(key, refreshMs);
    }
}
