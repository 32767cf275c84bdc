/*
 * Wraps each API endpoint as a method that builds query and form maps with params, sends them
 * through call and turns the body into JSON or a parsed model. call adds the app version and the
 * headers from AuthInterceptor and picks GET or POST. It turns every failure into a
 * ModelException: an error status goes through statusError, and an I/O failure becomes a
 * connection or temporary error depending on the shared route flag. Failures pass through log
 * before being thrown, and malformed JSON becomes FatalException, so callers deal with
 * ModelException subclasses.
 */
package api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthState;

import data.UserInfo;

import interception.AuthInterceptor;

import net.RequestExecutor;

import personal.TabsResponse;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;
import ru.norlavia.android.app.util.SysUtils;

/**
 * JSON client of the site's API. Every call carries the app version and the session (through
 * AuthInterceptor). The shared route flag is true while the API host is unreachable although the
 * internet works (set by the route check); any answer from the API clears it.
 */
public class ApiClient {
    public static final String TAG = "ApiClient";
    public static final String BASE_URL = "https://api.example";

    public final AuthState authState;
    public final RequestExecutor executor;
    public final int appVersion;
    /**
     * Shared with the route check; read here to classify network failures and cleared on any HTTP
     * answer.
     */
    public final AtomicBoolean routeUnavailable;
    public final AuthInterceptor authInterceptor;
    /**
     * Volatile, so a change made on one thread is seen by calls running on others.
     */
    public volatile boolean loggingEnabled;

    public ApiClient(AuthState authState, RequestExecutor executor, int appVersion, AtomicBoolean routeUnavailable,
                     AuthInterceptor authInterceptor) {
        this.authState = authState;
        this.executor = executor;
        this.appVersion = appVersion;
        this.routeUnavailable = routeUnavailable;
        this.authInterceptor = authInterceptor;
    }

    /**
     * When enabled, failed calls are logged as warnings.
     */
    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public JSONObject getAppConfig() throws ModelException {
        return object(call("/config", params(), null));
    }

    public void logEvent(String event, String name, String url, long time) throws ModelException {
        // Sent as a form body, which makes call use POST; the query carries only the app version.
        Map<String, String> form = params("event", event, "name", name, "url", url, "time", String.valueOf(time),
                "device_id", authState.getDeviceId());
        call("/stats", params(), form);
    }

    public JSONArray getSuggestions(String query) throws ModelException {
        return array(call("/suggest", params("query", query), null));
    }

    public JSONArray getLabels(String label, String key) throws ModelException {
        return array(call("/labels", params("label", label, "key", key), null));
    }

    public void sendAdvertisingId(String id) throws ModelException {
        call("/advertising", params(), params("advertising_id", id, "device_id", authState.getDeviceId()));
    }

    public UserInfo getUserInfo() throws ModelException {
        try {
            // object already turns its own parse failure into FatalException; this catch covers
            // UserInfo.fromJson.
            return UserInfo.fromJson(object(call("/user", params(), null)));
        } catch (JSONException e) {
            throw new FatalException("Unable to parse user info", e);
        }
    }

    /**
     * kind: "personal", "sold" or "unread".
     */
    public TabsResponse getTabs(String kind) throws ModelException {
        try {
            return TabsResponse.fromJson(object(call("/tabs", params("kind", kind), null)));
        } catch (JSONException e) {
            throw new FatalException("Unable to parse tab counters", e);
        }
    }

    /**
     * The geo tree: nodes {"id", "name", "type", "children"}, cities also "lat", "lon".
     */
    public JSONArray getRegions() throws ModelException {
        return array(call("/geo/tree", params(), null));
    }

    public JSONObject findNearestCity(double lat, double lon) throws ModelException {
        return object(call("/geo/nearest", params("lat", String.valueOf(lat), "lon", String.valueOf(lon)), null));
    }

    public JSONArray searchCities(String query) throws ModelException {
        return array(call("/geo/search", params("query", query), null));
    }

    public JSONArray getCityHistory(int cityId) throws ModelException {
        return array(call("/geo/history", params("city", String.valueOf(cityId)), null));
    }

    /**
     * GET, or a form POST when form is not null. Returns the body of a 2xx answer.
     */
    public final String call(String path, Map<String, String> query, Map<String, String> form) throws ModelException {
        // Writes into the caller's map, which is why every caller passes a fresh mutable map from
        // params.
        query.put("app_version", String.valueOf(appVersion));
        // Headers start empty for each call, and the interceptor adds the session ones.
        Map<String, String> headers = authInterceptor.intercept(new HashMap<String, String>());
        try {
            String body = form == null
                    ? executor.get(BASE_URL + path, headers, query).body
                    : executor.post(form, BASE_URL + path, headers, query).body;
            // Any answer from the host proves the route works, so the flag is cleared on success
            // and also on an error status below.
            routeUnavailable.set(false);
            return body;
        } catch (UnexpectedResponseStatusException e) {
            routeUnavailable.set(false);
            throw log(path, statusError(e));
        } catch (IOException e) {
            // With the flag set, the failure is put down to the API route rather than the device's
            // connection. Example: a timeout while the route check has marked the host unreachable
            // gives TemporaryUnavailableException; with the flag clear it gives
            // ConnectionException.
            throw log(path, routeUnavailable.get()
                    ? new TemporaryUnavailableException("API route is unavailable", e)
                    : new ConnectionException(e));
        }
    }

    /**
     * Maps an HTTP error status to the model's exception. 401 and 403 both mean the session is not
     * accepted, 404 and 409 keep their own meaning, and 502, 503 and 504 are temporary. Anything
     * else, such as 400 or 500, is fatal.
     */
    public static ModelException statusError(UnexpectedResponseStatusException e) {
        switch (e.statusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return new UnauthorizedException(e.getMessage(), e);
            case HttpURLConnection.HTTP_NOT_FOUND:
                return new NotFoundException(e.getMessage(), e);
            case HttpURLConnection.HTTP_CONFLICT:
                return new ConflictException(e.getMessage(), e);
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                return new TemporaryUnavailableException(e.getMessage(), e);
            default:
                return new FatalException(e.getMessage(), e);
        }
    }

    /**
     * Returns the same error so a caller can write throw log(path, error).
     */
    public final ModelException log(String path, ModelException error) {
        if (loggingEnabled) {
            SysUtils.logWarning(TAG, "API call " + path + " failed", error);
        }
        return error;
    }

    /**
     * A body that is not a JSON object, for example an array, becomes FatalException.
     */
    public static JSONObject object(String body) throws FatalException {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse json", e);
        }
    }

    public static JSONArray array(String body) throws FatalException {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse json", e);
        }
    }

    /**
     * A mutable map of name/value pairs; null values are not sent.
     */
    public static Map<String, String> params(String... pairs) {
        Map<String, String> result = new HashMap<>();
        // Names and values alternate, so the count must be even. params("kind", "sold") gives
        // {kind=sold}, and params() gives an empty map that call then fills with app_version.
        for (int i = 0; i < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }
}
