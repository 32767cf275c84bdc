/*
 * Contract shared by the memory, file, bounded-file and namespaced caches; each implementation
 * decides where entries live and how they expire.
 */
package cache;

/**
 * Key to text value with expiry. Values are text (JSON, a page), so file-backed caches keep them
 * as they are.
 */
public interface Cache {
    /**
     * Null when the key is absent or its entry has expired.
     */
    String get(String key);

    void put(String key, String value);

    void clear();
}
