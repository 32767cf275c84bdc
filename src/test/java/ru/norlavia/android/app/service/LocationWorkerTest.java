/*
 * Checks the location worker's three requests: defining the city from the last known fix, defining
 * the last location, and setting the city by id. fix plants a network-provider fix of a given age
 * in the shadowed LocationManager. Each request is followed by idle, so the worker's main-looper
 * work finishes before anything is read. The outcome is read back from the settings preferences,
 * and the names and nearest-city results come from StubServer's city and region data.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;

import ru.norlavia.android.app.AppTestBase;

public class LocationWorkerTest extends AppTestBase {
    /** City definition: with no city chosen, the last known fix picks the nearest city and is kept as the location. */
    @Test
    public void cityIsDefinedFromTheLastKnownLocation() {
        fix(55.43, 37.54, 0);
        LocationWorker.requestCityDefinition(context);
        idle();
        // The city id, name and stored latitude are joined into one string so one assertion shows
        // all three; the latitude is kept as a string.
        assertEquals("2 Подольск 55.43", settings().getInt("city_id", -1) + " "
                + settings().getString("city_name", null) + " " + settings().getString("latitude", null));
    }

    /** A chosen city is never replaced, and a fix older than seven days is not used. */
    @Test
    public void cityDefinitionKeepsAChoiceAndIgnoresOldFixes() {
        // 8 * 24 = 192 hours old, past the seven-day limit, so no city is defined.
        fix(58.04, 38.84, 8 * 24);
        LocationWorker.requestCityDefinition(context);
        idle();
        assertEquals(-1, settings().getInt("city_id", -1));
        fix(58.04, 38.84, 0);
        // A city already chosen must survive a fresh, usable fix.
        app().getComponent().getPreferencesManager().setCityId(6);
        LocationWorker.requestCityDefinition(context);
        idle();
        assertEquals(6, settings().getInt("city_id", -1));
    }

    /** Last location: it is a fix of the last hour, else it is forgotten. */
    @Test
    public void locationIsDefinedFromARecentFixOnly() {
        fix(59.93, 30.33, 0);
        LocationWorker.requestLocationDefinition(context);
        idle();
        assertEquals("59.93", settings().getString("latitude", null));
        // Two hours old is past the one-hour limit, and the stored location is removed, not merely
        // left as it was.
        fix(59.93, 30.33, 2);
        LocationWorker.requestLocationDefinition(context);
        idle();
        assertEquals(null, settings().getString("latitude", null));
    }

    /** City set: an id is looked up as a city first, then as a region; an unknown id changes nothing. */
    @Test
    public void cityIsSetByIdCityFirstThenRegion() {
        // 27 is found among cities and 76 only among regions; both store the found name as
        // city_name.
        LocationWorker.requestCitySet(context, 27);
        idle();
        assertEquals("Комсомольск-на-Амуре", settings().getString("city_name", null));
        LocationWorker.requestCitySet(context, 76);
        idle();
        assertEquals("Ярославская область", settings().getString("city_name", null));
        // An id found as neither city nor region leaves the previous choice, 76, in place.
        LocationWorker.requestCitySet(context, 999);
        idle();
        assertEquals(76, settings().getInt("city_id", -1));
    }

    void fix(double latitude, double longitude, int hoursAgo) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The L suffix makes the product long; for example, 192 hours gives 691,200,000 ms.
        location.setTime(System.currentTimeMillis() - hoursAgo * 3600_000L);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    SharedPreferences settings() {
        return context.getSharedPreferences("settings", 0);
    }

    /**
     * Drains the tasks posted to the main looper, where the worker's work is started, and returns
     * once the queue is empty.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
