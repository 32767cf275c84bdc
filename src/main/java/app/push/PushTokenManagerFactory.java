/*
 * Static entry points that report whether push token management is supported and create a
 * TokenManager; isSupported returns false and createTokenManager returns null, whatever the
 * arguments.
 */
package app.push;

import net.RequestExecutor;

import auth.AuthState;

import android.content.Context;
import android.content.SharedPreferences;

import ru.norlavia.android.app.App;

abstract public class PushTokenManagerFactory {

    public static boolean isSupported(Context context) {
        return false;
    }

    public static TokenManager createTokenManager(App app, RequestExecutor client, AuthState userSession, String authToken, SharedPreferences preferences, int appVersion) {
        return null;
    }
}
