/*
 * Builds the history list by asking the app component's location provider for getHistory(cityId).
 * Each Region returned is wrapped in a RegionNode, in a new list on every load.
 */
package loaders;

import java.util.ArrayList;
import java.util.List;

import regions.Region;
import regions.RegionNode;

import results.ResultLoader;

import ru.norlavia.android.app.App;

/**
 * The recent cities around the preferred one, as leaf nodes for the list. Without a preferred
 * city (id -1) there is no history.
 */
public class GeoHistoryLoader extends ResultLoader<List<RegionNode>> {
    /**
     * @param type the kind of place the id names (history is kept for cities)
     */
    public GeoHistoryLoader(App app, Region.Type type, int cityId) {
        super(app, null, null, () -> {
            List<RegionNode> nodes = new ArrayList<>();
            // -1 skips the provider entirely and yields an empty list, never null.
            if (cityId != -1) {
                for (Region city : app.getComponent().getLocationProvider().getHistory(cityId)) {
                    nodes.add(new RegionNode(city, null));
                }
            }
            return nodes;
        });
    }
}
