/*
 * Combines an array of ConfigSource objects into one ConfigSource.
 */
package config;

/**
 * The config sources in order: stored config first, then app defaults.
 */
public class CompositeConfigSource implements ConfigSource {
    public CompositeConfigSource(ConfigSource[] sources) {
    }
}
