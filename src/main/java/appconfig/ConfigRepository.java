package appconfig;

import android.content.Context;

import auth.AuthState;

import ru.norlavia.android.app.App;

/**
 * Built for the push presenter; nothing reads from it yet.
 */
public class ConfigRepository {
    public ConfigRepository(Context context, App app, AuthState authState) {
    }
}
