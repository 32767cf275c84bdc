/*
 * Keeps each session value under its own key in the given SharedPreferences. Every write uses
 * apply, so it reaches disk asynchronously but is visible to the next read at once.
 */
package auth;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The "auth" preferences: session cookie, ring, user id and login, device id.
 */
public class AuthStorage {
    public final SharedPreferences preferences;

    public AuthStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getAuth() {
        return preferences.getString("auth", null);
    }

    public String getRing() {
        return preferences.getString("ring", null);
    }

    public Long getUserId() {
        // Presence is checked first, so an unset id reads as null rather than 0.
        return preferences.contains("user_id") ? preferences.getLong("user_id", 0) : null;
    }

    public String getLogin() {
        return preferences.getString("login", null);
    }

    /**
     * Made once per install and kept.
     */
    public synchronized String getDeviceId() {
        // Synchronized, so two first callers cannot each create and store a different id.
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public void saveSession(String auth, String ring) {
        // A single edit, so auth and ring change together.
        preferences.edit().putString("auth", auth).putString("ring", ring).apply();
    }

    public void setUserId(long id) {
        preferences.edit().putLong("user_id", id).apply();
    }

    public void setLogin(String login) {
        preferences.edit().putString("login", login).apply();
    }

    /**
     * The ring stays: it then identifies the guest.
     */
    public void clearUser() {
        preferences.edit().remove("auth").remove("user_id").remove("login").apply();
    }
}
