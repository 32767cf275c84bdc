package region;

import regions.Region;

/**
 * A place found in the geo tree.
 */
public class CityRegionPair {
    public final Region item;

    public CityRegionPair(Region item) {
        this.item = item;
    }
}
