/*
 * Single-value counterpart of Cache, with no key to pass.
 */
package cache;

/**
 * One text value with expiry.
 */
public interface BlobCache {
    /**
     * Null when nothing is stored or the value has expired.
     */
    String get();

    void put(String value);

    void clear();
}
