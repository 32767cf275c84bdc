/*
 * Extends MemoryCache with persistence. The first get or put calls load, which fills the inherited
 * entries map from a JSON file, and every put calls save, which rewrites the whole file through
 * writeText. Entries keep their original write time across restarts, so MemoryCache's TTL and LRU
 * rules apply unchanged. readText and writeText are static helpers that BoundedFileCache also
 * uses.
 */
package cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A memory cache kept in one file: loaded on first use, written whole after each change.
 * I/O failures surface as RuntimeException, which the cache wrappers log and swallow.
 */
public class FileCache extends MemoryCache {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final File file;
    public final boolean compress;
    /**
     * Set once the file has been read or cleared; it is only touched inside the synchronized
     * methods.
     */
    public boolean loaded;

    public FileCache(File file, long ttlMs, int maxEntries, boolean compress) {
        super(ttlMs, maxEntries);
        this.file = file;
        this.compress = compress;
    }

    @Override
    public synchronized String get(String key, long maxAgeMs) {
        load();
        // MemoryCache.get(key) routes through this overload, so a keyed get also loads first.
        return super.get(key, maxAgeMs);
    }

    @Override
    public synchronized void put(String key, String value) {
        load();
        super.put(key, value);
        // Entries dropped on read for their age are not written back until the next put saves the
        // map.
        save();
    }

    @Override
    public synchronized void clear() {
        // Marking the cache loaded skips any later file read, so the emptied map stays
        // authoritative.
        loaded = true;
        super.clear();
        file.delete();
    }

    public final void load() {
        if (loaded) {
            return;
        }
        // Marked first, so a damaged file is read once and then replaced by the next write.
        loaded = true;
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(readText(file, compress));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray entry = json.getJSONArray(key);
                // Each value is a two-element array [time, value]; inserting past maxEntries lets
                // the LRU rule drop the earliest entries read.
                entries.put(key, new Entry(entry.getLong(0), entry.getString(1)));
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Unable to read " + file, e);
        }
    }

    public final void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                json.put(entry.getKey(), new JSONArray().put(entry.getValue().time).put(entry.getValue().value));
            }
            // Written even when the map is empty, which also replaces a damaged file.
            writeText(file, json.toString(), compress);
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Unable to write " + file, e);
        }
    }

    public static String readText(File file, boolean compress) throws IOException {
        try (InputStream raw = new FileInputStream(file);
             InputStream in = compress ? new GZIPInputStream(raw) : raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at end of stream; with a non-empty buffer it never
            // returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), UTF8);
        }
    }

    /**
     * Writes a temporary file and renames it, so a reader never sees half a file.
     */
    public static void writeText(File file, String text, boolean compress) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temporary file sits beside the target, so renameTo replaces the old file in one
        // step.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream raw = new FileOutputStream(temp);
             OutputStream out = compress ? new GZIPOutputStream(raw) : raw) {
            out.write(text.getBytes(UTF8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to rename " + temp + " to " + file);
        }
    }
}
