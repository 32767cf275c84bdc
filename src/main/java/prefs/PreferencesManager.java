/*
 * Adds the start counter, the city name and the stored location to the city and last-search
 * settings, all on the same preferences instance.
 */
package prefs;

import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import geo.Coordinates;

import location.GeoSettings;

import regions.Region;

import ru.norlavia.android.app.App;

/**
 * The "settings" preferences: the geo settings plus the start count, the chosen city's name and
 * the last known location.
 */
public class PreferencesManager extends GeoSettings {
    public PreferencesManager(App app, SharedPreferences preferences, LocalBroadcastManager broadcastManager) {
        super(preferences);
    }

    /**
     * Synchronized so two increments on this instance never read the same count; because apply
     * updates memory at once, a count of 4 becomes 5 and the next call sees 5.
     */
    public synchronized void incrementStartCount() {
        prefs.edit().putInt("count_starts", getStartCount() + 1).apply();
    }

    public int getStartCount() {
        return prefs.getInt("count_starts", 0);
    }

    /**
     * Null forgets the location.
     */
    public void setLocation(Coordinates location) {
        if (location == null) {
            prefs.edit().remove("latitude").remove("longitude").apply();
        } else {
            // Stored as text, so String.valueOf keeps the full double value.
            prefs.edit()
                    .putString("latitude", String.valueOf(location.latitude))
                    .putString("longitude", String.valueOf(location.longitude))
                    .apply();
        }
    }

    public void setCity(Region city) {
        // Storing the id also makes needsCity false; the name follows in a separate edit.
        setCityId(city.id);
        prefs.edit().putString("city_name", city.name).apply();
    }
}
