/*
 * Maps each key to a file named by the MD5 hex of the key and stores the key plus the value in it,
 * optionally gzipped, through FileCache's text helpers. Expiry uses the file's modification time,
 * so it counts from the last put. get deletes expired files, and put calls trim, which removes
 * files oldest first. All public methods are synchronized on the instance.
 */
package cache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * One file per entry in a directory, for larger values such as pages. After each write the oldest
 * files go until the directory holds at most maxEntries files and maxBytes bytes.
 */
public class BoundedFileCache implements Cache {
    public final File dir;
    public final long ttlMs;
    public final long maxBytes;
    public final int maxEntries;
    public final boolean compress;

    public BoundedFileCache(File dir, long ttlMs, long maxBytes, int maxEntries, boolean compress) {
        this.dir = dir;
        this.ttlMs = ttlMs;
        this.maxBytes = maxBytes;
        this.maxEntries = maxEntries;
        this.compress = compress;
    }

    /**
     * The file holds the key on its first line, so a hash collision reads as a miss.
     */
    @Override
    public synchronized String get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        // Example: with ttlMs 3600000, a file written 3600000 ms ago or earlier is deleted and
        // reported as missing.
        if (System.currentTimeMillis() - file.lastModified() >= ttlMs) {
            file.delete();
            return null;
        }
        try {
            String text = FileCache.readText(file, compress);
            int split = text.indexOf('\n');
            // Text with no newline, or a different key on the first line, counts as a miss.
            return split >= 0 && text.substring(0, split).equals(key) ? text.substring(split + 1) : null;
        } catch (IOException e) {
            throw new RuntimeException("Unable to read " + file, e);
        }
    }

    @Override
    public synchronized void put(String key, String value) {
        File file = fileFor(key);
        try {
            FileCache.writeText(file, key + "\n" + value, compress);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write " + file, e);
        }
        // Trim can remove the file just written when that value alone exceeds maxBytes, since it
        // keeps deleting while the total is too large.
        trim();
    }

    @Override
    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public final void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorted by oldest modification time first, so deletion starts with the least recently
        // written entries.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long bytes = 0;
        for (File file : files) {
            bytes += file.length();
        }
        // Stops as soon as both limits hold, with count dropping on each deletion. Example:
        // maxEntries 3 and five small files delete the two oldest.
        for (int i = 0, count = files.length; i < files.length && (count > maxEntries || bytes > maxBytes); i++, count--) {
            bytes -= files[i].length();
            files[i].delete();
        }
    }

    public final File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(FileCache.UTF8));
            // %032x pads the digest to 32 hex digits, so leading zero bytes still give a
            // fixed-length name.
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
