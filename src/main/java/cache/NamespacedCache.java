/*
 * Prepends the namespace and a colon to every key before delegating, so namespace geo and key 12
 * become geo:12 in the shared cache. Expiry and size limits are those of the wrapped cache.
 */
package cache;

/**
 * A view on a shared cache whose keys are prefixed with the namespace, so several stores can keep
 * the same keys in one cache.
 */
public class NamespacedCache implements Cache {
    public final Cache cache;
    public final String namespace;

    public NamespacedCache(Cache cache, String namespace) {
        this.cache = cache;
        this.namespace = namespace;
    }

    @Override
    public String get(String key) {
        return cache.get(namespace + ":" + key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(namespace + ":" + key, value);
    }

    /**
     * Empties the shared cache, other namespaces included.
     */
    @Override
    public void clear() {
        cache.clear();
    }
}
