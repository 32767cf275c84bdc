package config;

import ru.norlavia.android.app.App;

/**
 * Defaults shipped with the app: the string resource named "config_" + key.
 */
public class AppConfigSource implements ConfigSource {
    public final App app;

    public AppConfigSource(App app) {
        this.app = app;
    }

    @Override
    public String get(String key) {
        int id = app.getResources().getIdentifier("config_" + key, "string", app.getPackageName());
        return id != 0 ? app.getString(id) : null;
    }
}
