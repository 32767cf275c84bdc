/*
 * Holds a user id and an ordered map of string keys, which describe() joins into one line. Number
 * keys are stored as their decimal text.
 */
package crash;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the user id and the custom keys and numbers that describe the running app, so a logged
 * error can carry them. No crash-reporting service is reached from here.
 */
public class CrashReporter {

    /**
     * Declared volatile because setUserId takes no lock, while describe reads the field under the
     * object's lock.
     */
    public volatile String userId;
    /**
     * Keeps insertion order, so describe prints keys in the order they were first set. Setting a
     * key again replaces its value in the same position.
     */
    public final Map<String, String> keys = new LinkedHashMap<>();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setCustomNumber(String key, int value) {
        keys.put(key, String.valueOf(value));
    }

    /**
     * The state to attach to an error report, e.g. "user=12 user_name=bob count_starts=3".
     */
    public synchronized String describe() {
        StringBuilder builder = new StringBuilder("user=").append(userId);
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            builder.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
