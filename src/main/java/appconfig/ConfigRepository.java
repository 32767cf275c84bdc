/*
 * Holds no state and does nothing; its constructor ignores the context, app and auth state it is
 * given.
 */
package appconfig;

import android.content.Context;

import auth.AuthState;

import ru.norlavia.android.app.App;

/**
 * Made by the component; nothing reads from it.
 */
public class ConfigRepository {
    public ConfigRepository(Context context, App app, AuthState authState) {
    }
}
