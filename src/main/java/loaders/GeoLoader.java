/*
 * Loads one RegionNode by asking the app component's location provider for the given type and id
 * when the loader runs.
 */
package loaders;

import regions.Region;
import regions.RegionNode;

import results.ResultLoader;

import ru.norlavia.android.app.App;

/**
 * One level of the geo tree: the node of this type and id with its children.
 */
public class GeoLoader extends ResultLoader<RegionNode> {
    public GeoLoader(App app, Region.Type type, int id) {
        super(app, null, null, () -> app.getComponent().getLocationProvider().getNode(type, id));
    }
}
