/*
 * Stores the single value as the only entry of a one-entry FileCache under a fixed key, so the
 * file never holds more than that value.
 */
package cache;

import java.io.File;

public class FileBlobCache implements BlobCache {
    public final FileCache cache;

    public FileBlobCache(File file, long ttlMs, boolean compress) {
        cache = new FileCache(file, ttlMs, 1, compress);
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
