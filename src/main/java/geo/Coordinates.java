/*
 * Copies a Location's latitude and longitude at construction; later changes to that Location are
 * not reflected.
 */
package geo;

import android.location.Location;

/**
 * A position in degrees.
 */
public class Coordinates {
    public final double latitude;
    public final double longitude;

    public Coordinates(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }
}
