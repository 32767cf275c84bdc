package config;

/**
 * App settings by key.
 */
public interface ConfigSource {
    /**
     * Null when this source has no value for the key.
     */
    String get(String key);
}
