/*
 * FileCache with no entry limit; getFresh applies the shorter refresh age, while get still applies
 * the TTL.
 */
package cache;

import java.io.File;

public class FileStore extends FileCache implements Store {
    public final long refreshMs;

    public FileStore(File file, long ttlMs, long refreshMs, boolean compress) {
        super(file, ttlMs, Integer.MAX_VALUE, compress);
        this.refreshMs = refreshMs;
    }

    @Override
    public String getFresh(String key) {
        return get(key, refreshMs);
    }
}
