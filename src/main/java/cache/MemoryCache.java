/*
 * Stores each value with its write time in an access-ordered LinkedHashMap. Both reads and writes
 * mark an entry as recent, and the map evicts the eldest once it grows past maxEntries. Age is
 * checked on read only; nothing expires in the background.
 */
package cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache. Past maxEntries the least recently used entry is dropped.
 */
public class MemoryCache implements Cache {
    public final long ttlMs;
    public final int maxEntries;
    public final LinkedHashMap<String, Entry> entries;

    public static class Entry {
        public final long time;
        public final String value;

        public Entry(long time, String value) {
            this.time = time;
            this.value = value;
        }
    }

    public MemoryCache(long ttlMs, int maxEntries) {
        this.ttlMs = ttlMs;
        this.maxEntries = maxEntries;
        // The true flag orders by access, and removeEldestEntry runs after each insert.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > MemoryCache.this.maxEntries;
            }
        };
    }

    @Override
    public String get(String key) {
        return get(key, ttlMs);
    }

    /**
     * The entry if younger than maxAgeMs; entries past the TTL are dropped on the way.
     */
    public synchronized String get(String key, long maxAgeMs) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        long age = System.currentTimeMillis() - entry.time;
        if (age >= ttlMs) {
            entries.remove(key);
        }
        // Example: with ttlMs 60000 and maxAgeMs 10000, an entry 30000 ms old returns null but is
        // kept; at 60000 ms it is also removed.
        return age < maxAgeMs && age < ttlMs ? entry.value : null;
    }

    @Override
    public synchronized void put(String key, String value) {
        entries.put(key, new Entry(System.currentTimeMillis(), value));
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
