/*
 * Copies the server's app config into ConfigStore. If getAppConfig throws, save is never reached
 * and the stored config stays as it was.
 */
package config;

import api.ApiClient;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Fetches the app config from the server into the config store.
 */
public class ConfigUpdater {
    public final ApiClient api;
    public final ConfigStore store;

    public ConfigUpdater(ApiClient api, ConfigStore store) {
        this.api = api;
        this.store = store;
    }

    public void update() throws ModelException {
        store.save(api.getAppConfig());
    }
}
