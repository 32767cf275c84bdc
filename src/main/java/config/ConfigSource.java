package config;

/**
 * App settings by key.
 */
public interface ConfigSource {
}
