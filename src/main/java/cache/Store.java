/*
 * Both ages are checked on read, so in MemoryStore, FileStore and TwoLevelStore a refresh age
 * above the TTL makes getFresh behave like get.
 */
package cache;

/**
 * Key to text value with two ages: an entry is fresh until its refresh age and usable until it
 * expires, so a reader can refetch a stale entry and fall back to it when the fetch fails.
 */
public interface Store {
    /**
     * Null when absent or expired; may be stale.
     */
    String get(String key);

    /**
     * Null when absent or older than the refresh age.
     */
    String getFresh(String key);

    void put(String key, String value);

    void clear();
}
