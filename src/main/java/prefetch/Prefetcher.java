package prefetch;

/**
 * Loads site pages ahead of time into the page caches.
 */
public interface Prefetcher {
    /**
     * Stores the page under its URL in the page cache; with notify a local broadcast follows.
     * A non-null expect is the content type the answer must have to be kept.
     */
    void prefetch(String url, String referer, String name, String expect, boolean notify);

    /**
     * Stores a resource under its URL in the resource cache, without any notice.
     */
    void loadAndForget(String url, String referer, String name, String expect);

    /**
     * True when the URL gives any HTTP answer.
     */
    boolean isReachable(String url);
}
