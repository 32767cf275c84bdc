package appconfig;

import android.content.Context;

import auth.AuthState;

import ru.norlavia.android.app.App;

/**
 * Built for the push presenter; nothing reads from it yet.
 */
public class ConfigRepository {
    public final Context context;
    public final App app;
    public final AuthState authState;

    public ConfigRepository(Context context, App app, AuthState authState) {
        this.context = context;
        this.app = app;
        this.authState = authState;
    }
}
