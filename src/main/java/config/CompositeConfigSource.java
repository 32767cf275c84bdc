package config;

/**
 * Asks the sources in order; the first value found wins.
 */
public class CompositeConfigSource implements ConfigSource {
    public final ConfigSource[] sources;

    public CompositeConfigSource(ConfigSource[] sources) {
        this.sources = sources;
    }

    @Override
    public String get(String key) {
        for (ConfigSource source : sources) {
            String value = source.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
