package regions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of the geo tree: the root, a federal district, a region or a city.
 */
public class Region {
    public enum Type { ROOT, FEDERAL, REGION, CITY }

    public final int id;
    public final String name;
    public final Type type;
    /**
     * The name of the level above (a city's region); null when unknown.
     */
    public final String parentName;

    public Region(int id, String name, Type type, String parentName) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parentName = parentName;
    }

    /**
     * Reads {"id", "name", "type", "region"}; the type defaults to CITY.
     */
    public static Region fromJson(JSONObject json) throws JSONException {
        return new Region(json.getInt("id"), json.getString("name"),
                Type.valueOf(json.optString("type", Type.CITY.name())), json.optString("region", null));
    }
}
