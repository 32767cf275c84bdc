/*
 * Writes a server JSON object into SharedPreferences, as one string for each top-level key.
 */
package config;

import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The config last received from the server, on the "config" preferences.
 */
public class ConfigStore implements ConfigSource {
    public final SharedPreferences preferences;

    public ConfigStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Replaces the stored config; nested values are kept as their JSON text.
     */
    public void save(JSONObject config) {
        // clear() is called first, so keys missing from the new config are dropped in the same
        // apply as the new writes.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns numbers and booleans into text as well, e.g. 5 is stored as "5".
            editor.putString(key, config.optString(key));
        }
        editor.apply();
    }
}
