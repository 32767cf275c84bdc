/*
 * Worker that keeps the stored location and preferred city up to date. Each action either reads
 * the system's last known location with a freshness cutoff or looks a city up by id, and writes
 * the result into the preferences manager, where a city id of -1 means no city is chosen yet.
 * applyLocation serves the city-definition path: it stores the coordinates first and then tries to
 * fill in the nearest city.
 */
package ru.norlavia.android.app.service;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import geo.Coordinates;

import location.LocationProvider;

import prefs.PreferencesManager;

import regions.Region;

import region.CityRegionPair;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.LocationUtils;
import ru.norlavia.android.app.util.SysUtils;

public class LocationWorker extends BaseWorker {
    public static final String tag = "LocationWorker";

    public static final Class<LocationWorker> workerClass = LocationWorker.class;

    public final PreferencesManager locationStore;
    public final LocationProvider cityRepository;

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.locationStore = appComponent.getPreferencesManager();
        this.cityRepository = appComponent.getLocationProvider();
    }

    @Override
    @Nullable
    public Data handle(@NonNull Data input) throws ModelException {
        String action = getAction(input);

        if (action != null) {
            switch (action) {
                case DEFINE_CITY: {
                    // Skips the location lookup entirely once any city is set.
                    if (locationStore.getCityId() == -1) {
                        // Passes now minus 604,800,000 ms (seven days) as the cutoff for the last
                        // known location.
                        Location location = LocationUtils.getLastKnownLocation(app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
                        if (location != null) {
                            applyLocation(new Coordinates(location));
                        }
                    }

                    return null;
                }

                case DEFINE_LOCATION: {
                    // The cutoff here is one hour (now minus 3,600,000 ms), stricter than for city
                    // definition; with no fix that recent the stored location is cleared rather
                    // than left stale.
                    Location location = LocationUtils.getLastKnownLocation(app, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
                    if (location != null) {
                        locationStore.setLocation(new Coordinates(location));
                    } else {
                        locationStore.setLocation(null);
                    }

                    return null;
                }

                case SET_CITY: {
                    // A missing CITY_ID reads as -1, which is then looked up like any other id.
                    int cityId = input.getInt(DATA_CITY_ID, -1);
                    CityRegionPair city = cityRepository.find(Region.Type.CITY, cityId);
                    if (city == null) {
                        // Falls back to a region with the same id; if neither is found the stored
                        // city stays as it was.
                        city = cityRepository.find(Region.Type.REGION, cityId);
                    }

                    if (city != null) {
                        locationStore.setCity(city.item);
                    }

                    return null;
                }
            }
        }

        throw new IllegalArgumentException("Unknown action " + action);
    }

    public final void applyLocation(Coordinates location) {
        locationStore.setLocation(location);
        // When a city is already chosen, only the coordinates are updated.
        if (locationStore.getCityId() == -1) {
            try {
                Region city = cityRepository.findNearest(location.latitude, location.longitude);
                if (city != null) {
                    // Checked again because a city may have been set while the nearest-city lookup
                    // ran, and that choice must not be overwritten.
                    if (locationStore.getCityId() == -1) {
                        locationStore.setCity(city);
                    }
                }
            } catch (RuntimeException | ModelException exception) {
                SysUtils.logWarning(tag, "Не удалось определить город", exception);
            }
        }
    }

    private static final String DEFINE_CITY = "DEFINE_CITY";
    private static final String DEFINE_LOCATION = "DEFINE_LOCATION";

    private static final String SET_CITY = "SET_CITY";
    private static final String DATA_CITY_ID = "CITY_ID";

    public static void requestCityDefinition(Context context) {
        enqueueWork(context, workerClass, actionBuilder(DEFINE_CITY).build());
    }

    public static void requestLocationDefinition(Context context) {
        enqueueWork(context, workerClass, actionBuilder(DEFINE_LOCATION).build());
    }

    public static void requestCitySet(Context context, int cityId) {
        enqueueWork(context, workerClass, actionBuilder(SET_CITY)
                .putInt(DATA_CITY_ID, cityId)
                .build());
    }
}
