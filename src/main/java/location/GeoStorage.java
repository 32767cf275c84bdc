/*
 * Keeps the selected geo as an id and a Region.Type name in preferences and announces each change
 * with a broadcast. setGeo writes both values before it sends, so a receiver that reads the
 * getters sees the new pick.
 */
package location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import regions.Region;

import ru.norlavia.android.app.util.DeepLinks;

/**
 * The geo the directory screens filter by, as picked in GeoActivity.
 */
public class GeoStorage {
    public static final String KEY_GEO_ID = "geo_id";
    public static final String KEY_GEO_TYPE = "geo_type";
    public static final String ACTION_GEO_SELECTED = DeepLinks.PREFIX + ".broadcast.GEO_SELECTED";

    public final Context appContext;
    public final SharedPreferences prefs;

    public GeoStorage(Context appContext, SharedPreferences prefs) {
        this.appContext = appContext;
        this.prefs = prefs;
    }

    /**
     * -1 when nothing was picked.
     */
    public int getGeoId() {
        return prefs.getInt(KEY_GEO_ID, -1);
    }

    public Region.Type getGeoType() {
        String type = prefs.getString(KEY_GEO_TYPE, null);
        // The type is stored by its enum name, so valueOf restores it; a stored string that names
        // no constant throws IllegalArgumentException.
        return type == null ? null : Region.Type.valueOf(type);
    }

    /**
     * Stores the pick and tells open directory screens (registered on the application context)
     * to reload.
     */
    public void setGeo(int id, Region.Type type) {
        // A null type throws here before the edit is applied and before any broadcast.
        prefs.edit().putInt(KEY_GEO_ID, id).putString(KEY_GEO_TYPE, type.name()).apply();
        // The broadcast carries no extras; receivers read the pick back through getGeoId and
        // getGeoType.
        appContext.sendBroadcast(new Intent(ACTION_GEO_SELECTED));
    }
}
