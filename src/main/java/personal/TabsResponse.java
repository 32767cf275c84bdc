/*
 * Holds a read-only map of counter values parsed from, and written back to, a flat JSON object of
 * integers. Equality and the hash depend only on that map.
 */
package personal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item counts by tab key ("actual", "dealPaid", "unreadDialogs", ...). Equal counts make equal
 * responses, so a screen can skip a response that changes nothing.
 */
public class TabsResponse {
    public final Map<String, Integer> counters;

    public TabsResponse(Map<String, Integer> counters) {
        // The wrapper is a read-only view; fromJson passes it a map no one else holds.
        this.counters = Collections.unmodifiableMap(counters);
    }

    public static TabsResponse fromJson(JSONObject json) throws JSONException {
        Map<String, Integer> counters = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A value that getInt cannot read as an int throws JSONException and fails the whole
            // parse.
            counters.put(key, json.getInt(key));
        }
        return new TabsResponse(counters);
    }

    public String toJson() {
        // The same keys and values are written, so fromJson of this text gives an equal response.
        return new JSONObject(counters).toString();
    }

    public Map<String, Integer> getCounters() {
        return counters;
    }

    /**
     * Null when the server sent no count for the key.
     */
    public Integer get(String key) {
        return counters.get(key);
    }

    /**
     * True when no tab has an item.
     */
    public boolean hasNoMatches() {
        // An empty map counts as no matches, and null counts are skipped.
        for (Integer count : counters.values()) {
            if (count != null && count > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Keys must match too: {"a":0} and {} both have no matches but are not equal.
        return other instanceof TabsResponse && counters.equals(((TabsResponse) other).counters);
    }

    @Override
    public int hashCode() {
        return counters.hashCode();
    }
}
