/*
 * Converts a user between three fields and a JSONObject with the keys id, login and name.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as the API describes it.
 */
public class UserInfo {
    public final long id;
    public final String login;
    public final String name;

    public UserInfo(long id, String login, String name) {
        this.id = id;
        this.login = login;
        this.name = name;
    }

    public static UserInfo fromJson(JSONObject json) throws JSONException {
        // getLong and getString throw JSONException when id or login is missing. An absent name
        // becomes null.
        return new UserInfo(json.getLong("id"), json.getString("login"), json.optString("name", null));
    }

    public JSONObject toJson() throws JSONException {
        // org.json's put with a null value removes the key, so a null name is left out and
        // fromJson reads it back as null.
        return new JSONObject().put("id", id).put("login", login).put("name", name);
    }
}
