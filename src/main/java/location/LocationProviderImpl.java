/*
 * Serves the geo tree and city lookups from two caches. getTree takes the tree text from the store
 * or the API, parses it only when the text changed, and fills the nodes and places maps that
 * getNode and find read by a "TYPE:id" key. The tree methods are synchronized because they share
 * these fields. Nearest, search and history answers pass through cached, which keeps the raw JSON
 * text in memory by a request key and parses it on every call.
 */
package location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import cache.Cache;
import cache.Store;

import region.CityRegionPair;

import regions.Region;
import regions.RegionNode;

import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.util.SysUtils;

/**
 * The geo tree comes from the API and is kept in the geo store (memory, then file): a fresh copy is
 * used as is, a stale one is refetched and still used when the refetch fails. City lookups are
 * asked of the API and kept in the memory cache.
 */
public class LocationProviderImpl implements LocationProvider {
    public static final String TAG = "LocationProviderImpl";
    public static final String TREE_KEY = "tree";

    /**
     * Supplies the raw JSON text for cached when its key is missing.
     */
    public interface Fetch {
        String fetch() throws ModelException;
    }

    public final ApiClient api;
    public final Store store;
    public final Cache memory;
    /**
     * The tree parsed from treeJson (so an unchanged copy is parsed once), its nodes and the
     * places with their parents, both by type and id.
     */
    public String treeJson;
    public RegionNode tree;
    public Map<String, RegionNode> nodes;
    public Map<String, CityRegionPair> places;

    public LocationProviderImpl(ApiClient api, Store store, Cache memory) {
        this.api = api;
        this.store = store;
        this.memory = memory;
    }

    @Override
    public synchronized CityRegionPair find(Region.Type type, int id) {
        try {
            getTree();
            return places.get(type + ":" + id);
        } catch (ModelException | RuntimeException e) {
            SysUtils.logWarning(TAG, "Unable to find " + type + " " + id, e);
            return null;
        }
    }

    @Override
    public Region findNearest(double latitude, double longitude) throws ModelException {
        // The position is rounded to three decimals with Locale.US so the key always uses a dot,
        // for example 55.75123,37.61734 gives "nearest:55.751,37.617"; nearby positions that round
        // alike share one answer.
        String json = cached("nearest:" + String.format(Locale.US, "%.3f,%.3f", latitude, longitude),
                () -> api.findNearestCity(latitude, longitude).toString());
        try {
            return Region.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new FatalException("Unable to parse city", e);
        }
    }

    @Override
    public synchronized RegionNode getNode(Region.Type type, int id) throws ModelException {
        // The tree is loaded first, which also rebuilds nodes when the tree text changed.
        RegionNode root = getTree();
        // ROOT returns the whole tree whatever the id.
        if (type == Region.Type.ROOT) {
            return root;
        }
        RegionNode node = nodes.get(type + ":" + id);
        if (node == null) {
            throw new NotFoundException("No " + type + " " + id);
        }
        return node;
    }

    @Override
    public List<Region> search(String query) throws ModelException {
        // Trimming and lower-casing make " Omsk" and "omsk" share one cache entry, and the API
        // receives the normalized query.
        String key = query.trim().toLowerCase(Locale.ROOT);
        return regions(cached("search:" + key, () -> api.searchCities(key).toString()));
    }

    @Override
    public List<Region> getHistory(int cityId) throws ModelException {
        return regions(cached("history:" + cityId, () -> api.getCityHistory(cityId).toString()));
    }

    /**
     * A null from getFresh leads to an API fetch; when the fetch fails, any stored copy is used
     * instead, and only with no copy at all does the API error reach the caller.
     */
    public synchronized RegionNode getTree() throws ModelException {
        String json = store.getFresh(TREE_KEY);
        boolean fetched = false;
        if (json == null) {
            try {
                json = api.getRegions().toString();
                fetched = true;
            } catch (ModelException e) {
                json = store.get(TREE_KEY);
                if (json == null) {
                    throw e;
                }
                SysUtils.logWarning(TAG, "Unable to refresh the geo tree, using the stored one", e);
            }
        }
        // The same text as last time reuses tree, nodes and places without parsing.
        if (!json.equals(treeJson)) {
            try {
                // The maps are replaced before parsing because parse fills them as it goes.
                nodes = new HashMap<>();
                places = new HashMap<>();
                // The API's tree is an array holding the root node.
                tree = parse(new JSONArray(json).getJSONObject(0), null);
                treeJson = json;
            } catch (JSONException e) {
                // Clearing treeJson makes the next call parse again rather than skip parsing for
                // the same text.
                treeJson = null;
                throw new FatalException("Unable to parse the geo tree", e);
            }
        }
        // Only an answer that parsed is stored, so a retry asks the API again.
        if (fetched) {
            store.put(TREE_KEY, json);
        }
        return tree;
    }

    /**
     * Builds the node bottom-up: children are parsed first with this region as their parent, so
     * each child's parentName is this region's name, and the root has none. Each node is then
     * registered by "TYPE:id"; a repeated key keeps the one parsed last. An unknown type string
     * throws IllegalArgumentException, which getTree does not convert; find catches it as a
     * RuntimeException.
     */
    public final RegionNode parse(JSONObject json, Region parent) throws JSONException {
        Region region = new Region(json.getInt("id"), json.getString("name"), Region.Type.valueOf(json.getString("type")),
                parent == null ? null : parent.name);
        // A node without "children" gets a null child list, not an empty one.
        JSONArray childrenJson = json.optJSONArray("children");
        List<RegionNode> children = null;
        if (childrenJson != null) {
            children = new ArrayList<>(childrenJson.length());
            for (int i = 0; i < childrenJson.length(); i++) {
                children.add(parse(childrenJson.getJSONObject(i), region));
            }
        }
        RegionNode node = new RegionNode(region, children);
        nodes.put(region.type + ":" + region.id, node);
        places.put(region.type + ":" + region.id, new CityRegionPair(region));
        return node;
    }

    /**
     * On a miss the fetch result is stored under the key; if the fetch throws, nothing is stored
     * and the error propagates.
     */
    public final String cached(String key, Fetch fetch) throws ModelException {
        String value = memory.get(key);
        if (value == null) {
            value = fetch.fetch();
            memory.put(key, value);
        }
        return value;
    }

    /**
     * One malformed element fails the whole list with FatalException.
     */
    public static List<Region> regions(String json) throws FatalException {
        try {
            JSONArray array = new JSONArray(json);
            List<Region> result = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                result.add(Region.fromJson(array.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new FatalException("Unable to parse cities", e);
        }
    }
}
