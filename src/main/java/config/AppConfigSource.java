/*
 * A ConfigSource constructed from the App instance.
 */
package config;

import ru.norlavia.android.app.App;

/**
 * Defaults shipped with the app.
 */
public class AppConfigSource implements ConfigSource {
    public AppConfigSource(App app) {
    }
}
