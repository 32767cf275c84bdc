package region;

import regions.Region;

/**
 * A place found in the geo tree and the region it belongs to (null for a top level).
 */
public class CityRegionPair {
    public final Region item;
    public final Region region;

    public CityRegionPair(Region item, Region region) {
        this.item = item;
        this.region = region;
    }
}
