/*
 * Keeps one push device token in SharedPreferences, together with a registered flag and a set of
 * old tokens queued for unregistration on the server, and sends requests to the backend through
 * RequestExecutor. ensureRegistered drives the flow. When the stored token differs from the one
 * the subclass's fetchInstanceToken returns, the stored token is queued and the new one is saved,
 * the queue is drained, and register runs if the flag is false. Every server call goes through
 * postRequest, which turns HTTP 409 into ConflictException, I/O failures into ConnectionException
 * and other failures into FatalException.
 */
package app.push;

import net.RequestExecutor;

import auth.AuthState;

import androidx.core.util.ObjectsCompat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public abstract class BaseTokenManager implements TokenManager {

    public static final String TAG = "a";

    public static final Map<String, String> emptyHeaders = new HashMap<>(0);
    public static final Map<String, String> emptyParams = new HashMap<>(0);

    public final Context context;
    public final RequestExecutor client;
    public final AuthState userSession;
    public final String authToken;
    public final SharedPreferences preferences;
    public final int appVersion;

    /**
     * In-memory copy of the stored token, written by saveToken and filled lazily by getToken; it
     * is volatile so a value written on one thread is visible on others.
     */
    public volatile String cachedToken;

    public BaseTokenManager(Context context,
                            RequestExecutor client,
                            AuthState userSession,
                            String authToken,
                            SharedPreferences preferences,
                            int appVersion) {

        // Only the auth token is validated, because it is sent as auth_token in every request; the
        // other arguments are stored as given.
        if (StringUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("Empty auth token is not allowed");
        }

        this.context = context;
        this.client = client;
        this.userSession = userSession;
        this.authToken = authToken;
        this.preferences = preferences;
        this.appVersion = appVersion;
    }

    @Override
    public void ensureRegistered() throws ConflictException, ConnectionException, FatalException, TemporaryUnavailableException {
        // When the push service is unavailable nothing is fetched, drained or registered, and the
        // call returns without error.
        if (!isAvailable()) {
            return;
        }

        // Example: with stored token "A" and platform token "B", "A" is queued and "B" is saved;
        // with no stored token nothing is queued.
        if (!isInitialized()) {
            String pushDeviceToken = getToken();
            if (!StringUtils.isEmpty(pushDeviceToken)) {
                addPendingUnregister(pushDeviceToken);
            }
            // saveToken also clears the registered flag, so the isRegistered check below calls
            // register for the new token.
            saveToken(fetchInstanceToken());
        }

        try {
            // Only RuntimeException is swallowed; ConflictException, ConnectionException and
            // FatalException from the drain propagate and skip register for this call.
            unregisterOldTokens();
        } catch (RuntimeException e) {
            // не мешаем остальным функциям
            // если не получилось выполнить сейчас, повторим при следующем вызове (неявном или явном)
            SysUtils.logError(TAG, "Unable to unregister old tokens", e);
        }

        if (!isRegistered()) {
            register();
        }
    }

    @Override
    public void register() throws ConflictException, ConnectionException, FatalException {
        // Starts from auth_token and device_token. A signed-in user adds user_auth, user_provider
        // and ring, a guest adds only ring, and with neither only the two base entries are sent.
        Map<String, String> parameters = buildRequestParams();
        AuthState.UserInfo userInfo = userSession.getUserInfo();
        if (userInfo != null) {
            parameters.put("user_auth", userInfo.auth);
            parameters.put("user_provider", "BAZA");
            parameters.put("ring", userInfo.ring);
        } else {
            AuthState.Guest ringInfo = userSession.getGuest();
            if (ringInfo != null) {
                parameters.put("ring", ringInfo.ring);
            }
        }

        postRequest("https://api.example/register", parameters);
        // The flag is set only after postRequest returns, so a failed request leaves it false for
        // the next ensureRegistered.
        preferences.edit().putBoolean("gcm_device_token_is_registered", true).apply();
    }

    @Override
    public void onTokenRefreshed(String newToken) throws ConflictException, ConnectionException, FatalException, TemporaryUnavailableException {
        // ensureRegistered fetches the platform token itself and picks up the refresh by comparing
        // that token with the stored one.
        ensureRegistered();
    }

    @Override
    public void confirmBroadcast(String broadcast) throws ConflictException, ConnectionException, FatalException {
        Map<String, String> parameters = buildRequestParams();
        parameters.put("broadcast", broadcast);
        postRequest("https://api.example/reception/confirm", parameters);
    }

    @Override
    public String getToken() {
        // An empty cache is refilled from preferences on each call, so without a saved token this
        // returns null every time.
        if (StringUtils.isEmpty(cachedToken)) {
            cachedToken = preferences.getString("gcm_device_token", null);
        }
        return cachedToken;
    }

    @Override
    public void unregister() throws ConflictException, ConnectionException, FatalException {
        try {
            postRequest("https://api.example/unregister", buildRequestParams());
        } catch (Exception e) {
            // Any failure, including the IllegalStateException that buildRequestParams throws when
            // no token is stored, queues the current token for the next drain and then rethrows
            // the original exception.
            String pushDeviceToken = getToken();
            if (!StringUtils.isEmpty(pushDeviceToken)) {
                addPendingUnregister(pushDeviceToken);
            }
            throw e;
        }

        preferences.edit().putBoolean("gcm_device_token_is_registered", false).apply();

        try {
            unregisterOldTokens();
        } catch (RuntimeException e) {
            // не мешаем остальным функциям
            // если не получилось выполнить сейчас, повторим при следующем вызове (неявном или явном)
            SysUtils.logError(TAG, "Unable to unregister old tokens", e);
        }
    }

    @Override
    public void updateToken(String token) throws ConflictException, ConnectionException, FatalException, TemporaryUnavailableException {
        // Example: with platform token "B" and argument "A", "A" is unregistered and dequeued, and
        // the flag is cleared if "A" is the stored token; an argument equal to the platform token
        // does nothing.
        if (!ObjectsCompat.equals(fetchInstanceToken(), token)) {
            removeToken(token, getToken());
        }
    }

    /**
     * An empty token is refused with NullPointerException instead of being queued. Since the queue
     * is a set, queuing a token twice keeps one entry.
     */
    public final void addPendingUnregister(String token) {
        if (StringUtils.isEmpty(token)) {
            throw new NullPointerException("Token should not be empty");
        }

        Set<String> pendingSet = getPendingUnregisterTokens();
        if (pendingSet == null) {
            pendingSet = new HashSet<>();
        }
        pendingSet.add(token);
        savePendingUnregisters(pendingSet);
    }

    @Override
    public boolean isInitialized() throws TemporaryUnavailableException {
        String storedToken = getToken();
        // True only when a stored token exists and matches the platform token; each call fetches
        // that token, which may block or throw TemporaryUnavailableException.
        return !StringUtils.isEmpty(storedToken)
                && (storedToken.equals(fetchInstanceToken()));
    }

    public final int getAppVersion() {
        return appVersion;
    }

    public final Set<String> getPendingUnregisterTokens() {
        Set<String> savedStrings = preferences.getStringSet("gcm_device_token_to_unregister", null);
        if (savedStrings == null) {
            return null;
        }

        // A copy is returned because SharedPreferences forbids modifying the set returned by
        // getStringSet, and callers add to or remove from this one.
        return new HashSet<>(savedStrings);
    }

    /**
     * Rejects empty tokens and the two marker values. Such tokens are skipped for unregistration
     * here, and FcmTokenManager discards fetched ones.
     */
    public boolean isValidToken(String token) {
        return !StringUtils.isEmpty(token)
                && !"MESSENGER".equals(token)
                && !"BLACKLISTED".equals(token);
    }

    public boolean isRegistered() {
        return preferences.getBoolean("gcm_device_token_is_registered", false);
    }

    public final void postRequest(String url, Map<String, String> parameters) throws ConflictException, ConnectionException, FatalException {
        try {
            // The body must be a JSON object whose result is "OK"; a missing result field raises
            // JSONException and is reported as an unparsable response.
            JSONObject jsonObject = new JSONObject(client.post(parameters, url, emptyHeaders, emptyParams).body);

            if (!"OK".equals(jsonObject.getString("result"))) {
                throw new FatalException(jsonObject.optString("message"), null);
            }

        } catch (UnexpectedResponseStatusException e) {
            // HTTP 409 becomes ConflictException, which RetryingTokenManager repeats; any other
            // unexpected status becomes FatalException, and both messages name the device_token
            // sent.
            if (e.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                throw new ConflictException("Conflict post data to " + url +" with token " + parameters.get("device_token"), e);
            } else {
                throw new FatalException("Unable to post data to " + url +" with token " + parameters.get("device_token"), e);
            }

        } catch (IOException e) {
            throw new ConnectionException(e);

        } catch (JSONException e) {
            throw new FatalException("Unable to parse response", e);
        }
    }

    /**
     * Returns a new mutable map on each call, which callers extend before sending; a token must
     * already be stored.
     */
    public final Map<String, String> buildRequestParams() {
        String pushDeviceToken = getToken();
        if (StringUtils.isEmpty(pushDeviceToken)) {
            throw new IllegalStateException("Device has no device token");
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("auth_token", authToken);
        parameters.put("device_token", pushDeviceToken);

        return parameters;
    }

    public final void removePendingUnregister(String token) {
        Set<String> pendingSet = getPendingUnregisterTokens();
        if (pendingSet == null) {
            return;
        }
        pendingSet.remove(token);
        // Removing the last entry passes an empty set, which deletes the key.
        savePendingUnregisters(pendingSet);
    }

    /**
     * Also stores the app version and resets the registered flag, so the new token gets registered
     * again.
     */
    public final void saveToken(String freshToken) {
        cachedToken = freshToken;
        preferences
                .edit()
                .putString("gcm_device_token", freshToken)
                .putInt("gcm_device_token_app_version", getAppVersion())
                .putBoolean("gcm_device_token_is_registered", false)
                .apply();
    }

    public final void savePendingUnregisters(Set<String> deviceTokensToUnregister) {
        // Null or empty removes the key, so an empty queue is stored as an absent key that
        // getPendingUnregisterTokens reports as null.
        if (deviceTokensToUnregister == null || deviceTokensToUnregister.size() <= 0) {
            preferences.edit().remove("gcm_device_token_to_unregister").apply();
        } else {
            preferences.edit().putStringSet("gcm_device_token_to_unregister", deviceTokensToUnregister).apply();
        }
    }

    public final void unregisterDeviceToken(String deviceToken) throws ConflictException, ConnectionException, FatalException {
        // Invalid tokens get no request and return normally, so removeToken still removes them
        // from the queue.
        if (!isValidToken(deviceToken)) {
            return;
        }

        // Built by hand, because the token sent is an old one, not the stored current token that
        // buildRequestParams uses.
        Map<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("device_token", deviceToken);

        try {
            postRequest("https://api.example/unregister", params);
        } catch (FatalException e) {
            // FatalException is rewrapped with the token in its message; ConflictException and
            // ConnectionException pass through unchanged.
            throw new FatalException("Unable to unregister device token " + deviceToken, e);
        }
    }

    public final void removeToken(String token, String currentToken) throws ConflictException, ConnectionException, FatalException {
        // The server call comes first, so a token whose request throws stays queued and is retried
        // on the next drain.
        unregisterDeviceToken(token);

        removePendingUnregister(token);

        // The server no longer holds the current token, so the flag is cleared and
        // ensureRegistered registers it again.
        if (token.equals(currentToken)) {
            preferences.edit().putBoolean("gcm_device_token_is_registered", false).apply();
        }
    }

    public final void unregisterOldTokens() throws ConflictException, ConnectionException, FatalException {
        String currentToken = getToken();

        // Iterates a copy, so removeToken rewriting the stored set does not disturb the loop; the
        // first exception stops the drain and leaves later tokens queued.
        Set<String> noLongerUsedTokens = getPendingUnregisterTokens();
        if (noLongerUsedTokens != null) {
            for (String noLongerUsedToken : noLongerUsedTokens) {
                removeToken(noLongerUsedToken, currentToken);
            }
        }
    }

    /**
     * Supplies the platform's current token. isInitialized and ensureRegistered both call it, so
     * one ensureRegistered may fetch twice.
     */
    public abstract String fetchInstanceToken() throws TemporaryUnavailableException;
}
