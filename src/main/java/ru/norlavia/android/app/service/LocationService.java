/*
 * Keeps the stored coordinates and city up to date in the background. Three queued actions share
 * one job id: defining a city from a last-known location, storing current coordinates, and setting
 * a city chosen by id. Results go into the component's LocationPreferences, where a city id of -1
 * means no city is set. The city is detected automatically only while that id is -1, whereas
 * ACTION_SET_CITY sets it regardless.
 */
package ru.norlavia.android.app.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import core.base.android.app.data.common.tuple.Entry;
import core.base.android.app.data.geo.Coordinates;
import core.base.android.app.data.geo.Place;
import core.base.android.app.data.geo.PlaceLocator;
import core.base.android.app.data.prefs.LocationPreferences;
import core.base.android.app.util.JobIds;
import core.base.android.app.util.LocationUtils;

import java.util.concurrent.TimeUnit;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseIntentService;
import ru.norlavia.android.app.util.SysUtils;

public class LocationService extends BaseIntentService {

    /**
     * Also supplies the tag used when logging lookup errors.
     */
    public static final Class serviceClass = LocationService.class;
    public static final String tag = serviceClass.getSimpleName();

    public static final int jobId = JobIds.next();

    private static final String ACTION_DEFINE_CITY = "ru.drom.baza.android.app.action.DEFINE_CITY";
    private static final String ACTION_DEFINE_LOCATION = "ru.drom.baza.android.app.action.DEFINE_LOCATION";
    private static final String ACTION_SET_CITY = "ru.drom.baza.android.app.action.SET_CITY";
    private static final String EXTRA_CITY_ID = "ru.drom.baza.android.app.extra.CITY_ID";

    public final LocationPreferences locationStore = component.getLocationPreferences();
    public final PlaceLocator cityLocator = component.getPlaceLocator();

    public static void enqueueDefineCity(@NonNull Context context) {
        MyJobIntentService.enqueueWork(context, serviceClass, jobId, createDefineCityIntent(context));
    }

    /**
     * Builds the same Intent that enqueueDefineCity queues, without queuing it.
     */
    public static Intent createDefineCityIntent(@NonNull Context context) {
        return new Intent(ACTION_DEFINE_CITY, null, context, serviceClass);
    }

    public static void enqueueDefineLocation(@NonNull Context context) {
        MyJobIntentService.enqueueWork(context, serviceClass, jobId, createDefineLocationIntent(context));
    }

    public static Intent createDefineLocationIntent(@NonNull Context context) {
        return new Intent(ACTION_DEFINE_LOCATION, null, context, serviceClass);
    }

    public static void enqueueSetCity(@NonNull Context context, int cityId) {
        MyJobIntentService.enqueueWork(context, serviceClass, jobId, createSetCityIntent(context, cityId));
    }

    public static Intent createSetCityIntent(@NonNull Context context, int cityId) {
        return new Intent(ACTION_SET_CITY, null, context, serviceClass)
                .putExtra(EXTRA_CITY_ID, cityId);
    }

    @Override
    public void handleIntent(@NonNull Intent intent) throws ModelException {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_DEFINE_CITY:
                // Once a city is stored, the location lookup is skipped entirely.
                if (locationStore.getCityId() != -1) {
                    return;
                }

                // Passes a cutoff seven days before now (now minus 604,800,000 ms); when no
                // location comes back, nothing is stored.
                Location location = LocationUtils.getLastKnownLocation(this, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
                if (location != null) {
                    defineCityFromLocation(location);
                }
                break;

            case ACTION_DEFINE_LOCATION:
                // Uses a one-hour cutoff (now minus 3,600,000 ms). The variable is the one
                // declared in the previous case, since switch cases share one scope.
                location = LocationUtils.getLastKnownLocation(this, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));

                if (location != null) {
                    locationStore.setCoordinates(new Coordinates(location));
                } else {
                    // Clears the stored coordinates instead of keeping older ones when no recent
                    // location is found.
                    locationStore.setCoordinates(null);
                }
                break;

            case ACTION_SET_CITY:
                // A missing extra gives -1, which is passed to the lookups unchanged.
                int cityId = intent.getIntExtra(EXTRA_CITY_ID, -1);

                // The id is tried as a city first and then as a region, so a region id also works;
                // if neither matches, the stored place is left unchanged.
                Entry targetLocation = cityLocator.find(Place.Type.CITY, cityId);
                if (targetLocation == null) {
                    targetLocation = cityLocator.find(Place.Type.REGION, cityId);
                }

                if (targetLocation != null) {
                    // If the entry's value is not a Place, the cast throws ClassCastException.
                    locationStore.setPlace((Place) targetLocation.value);
                }
                break;
        }
    }

    /**
     * Stores the coordinates unconditionally, then searches for the nearest city only when none is
     * set yet.
     */
    public final void defineCityFromLocation(@NonNull Location location) {

        locationStore.setCoordinates(new Coordinates(location));

        if (locationStore.getCityId() != -1) {
            return;
        }

        try {
            final Place city = cityLocator.findNearest(location.getLatitude(), location.getLongitude());
            // The id is checked again after findNearest, so a city stored while the lookup was
            // running is not overwritten.
            if (city != null && locationStore.getCityId() == -1) {
                locationStore.setPlace(city);
            }
        } catch (RuntimeException | ModelException e) {
            SysUtils.logTaggedError(tag, "Не удалось определить город", e);
        }
    }
}
