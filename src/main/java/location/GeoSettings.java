/*
 * Wraps one SharedPreferences instance that holds two independent settings: a city id, where -1 is
 * the not-chosen value that needsCity tests, and a last search made of a URL and a title written
 * together. Writes use apply, so later reads on the same instance see the new values at once while
 * the disk write finishes in the background.
 */
package location;

import android.content.SharedPreferences;

/**
 * The preferred city and the last search, kept in the "settings" preferences. GeoActivity writes
 * the city, GeoFragment reads it, DirViewActivity records the last search and the home banner
 * offers to continue it.
 */
public class GeoSettings {
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_LAST_SEARCH_URL = "last_search_url";
    public static final String KEY_LAST_SEARCH_TITLE = "last_search_title";

    public final SharedPreferences prefs;

    public GeoSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * -1 when no city was chosen or found yet.
     */
    public int getCityId() {
        return prefs.getInt(KEY_CITY_ID, -1);
    }

    public void setCityId(int cityId) {
        prefs.edit().putInt(KEY_CITY_ID, cityId).apply();
    }

    public boolean needsCity() {
        // A stored id of -1 reads the same as an id that was never set.
        return getCityId() == -1;
    }

    /**
     * The URL of the last search.
     */
    public String getLastSearchUrl() {
        // Null until setLastSearch has stored a URL.
        return prefs.getString(KEY_LAST_SEARCH_URL, null);
    }

    /**
     * The title of the last search.
     */
    public String getLastSearchTitle() {
        return prefs.getString(KEY_LAST_SEARCH_TITLE, null);
    }

    public void setLastSearch(String url, String title) {
        // Both keys go into one editor, so the URL and the title are committed together and never
        // come from different searches; a null argument removes its key, which the getters then
        // return as null.
        prefs.edit().putString(KEY_LAST_SEARCH_URL, url).putString(KEY_LAST_SEARCH_TITLE, title).apply();
    }
}
