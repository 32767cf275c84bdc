package location;

import java.util.List;

import region.CityRegionPair;

import regions.Region;
import regions.RegionNode;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * The geo tree (federal districts, regions, cities) and city lookups.
 */
public interface LocationProvider {
    /**
     * The place of this type and id with its region; null when unknown or the tree cannot be had.
     */
    CityRegionPair find(Region.Type type, int id);

    /**
     * The city nearest to the position.
     */
    Region findNearest(double latitude, double longitude) throws ModelException;

    /**
     * A level of the tree with its children; ROOT gives the whole tree.
     */
    RegionNode getNode(Region.Type type, int id) throws ModelException;

    /**
     * Cities whose name matches the query; each carries its region's name in parentName.
     */
    List<Region> search(String query) throws ModelException;

    /**
     * Recent cities around the preferred one.
     */
    List<Region> getHistory(int cityId) throws ModelException;
}
