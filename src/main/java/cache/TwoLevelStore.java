/*
 * Reads check memory first and fall through to the file on a miss; a file hit is returned but not
 * copied back into memory. Only the file level is guarded, since the memory level does no I/O.
 */
package cache;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Memory first, then the file, which survives restarts and keeps entries longer. Writes go to
 * both levels; a failing file level is logged and reads as a miss.
 */
public class TwoLevelStore implements Store {
    public final MemoryStore memory;
    public final FileStore file;

    public TwoLevelStore(MemoryStore memory, FileStore file) {
        this.memory = memory;
        this.file = file;
    }

    @Override
    public String get(String key) {
        String value = memory.get(key);
        try {
            // The file is touched only when memory misses, so an error here always comes from the
            // file level.
            return value != null ? value : file.get(key);
        } catch (RuntimeException e) {
            SysUtils.logWarning("TwoLevelStore", "Unable to read the file level", e);
            return null;
        }
    }

    @Override
    public String getFresh(String key) {
        String value = memory.getFresh(key);
        try {
            return value != null ? value : file.getFresh(key);
        } catch (RuntimeException e) {
            SysUtils.logWarning("TwoLevelStore", "Unable to read the file level", e);
            return null;
        }
    }

    @Override
    public void put(String key, String value) {
        // Memory is written first, so the value is readable from memory even if the file write
        // then fails.
        memory.put(key, value);
        try {
            file.put(key, value);
        } catch (RuntimeException e) {
            SysUtils.logWarning("TwoLevelStore", "Unable to write the file level", e);
        }
    }

    @Override
    public void clear() {
        memory.clear();
        // Not guarded like the other methods, so a RuntimeException here reaches the caller after
        // memory is already empty.
        file.clear();
    }
}
