/*
 * Picks the freshest cached fix across all enabled providers without asking for a new one. Each
 * provider is queried on its own, so one that fails or has no fix does not stop the rest from
 * being considered.
 */
package ru.norlavia.android.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * The newest location any enabled provider holds, if taken at or after minTime (epoch millis);
     * null when there is none or the app may not read the location.
     */
    public static Location getLastKnownLocation(Context context, long minTime) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            // The comparison is strict, so on equal times the provider listed first is kept.
            // Example: with minTime 1000, a fix taken at 900 is rejected and a later fix taken at
            // 1500 becomes best.
            if (location != null && location.getTime() >= minTime
                    && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
