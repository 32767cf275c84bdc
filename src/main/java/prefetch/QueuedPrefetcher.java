/*
 * Queues prefetch and loadAndForget calls on a single thread in front of an HttpPrefetcher, which
 * does the work, so the caller returns before any network request is made.
 */
package prefetch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs prefetches one at a time on its own thread, so the caller does not wait for them. The
 * reachability probe answers at once.
 */
public class QueuedPrefetcher implements Prefetcher {
    public final HttpPrefetcher prefetcher;
    /**
     * A daemon thread, so a pending item never keeps the process from ending.
     */
    public final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "prefetch");
        thread.setDaemon(true);
        return thread;
    });

    public QueuedPrefetcher(HttpPrefetcher prefetcher) {
        this.prefetcher = prefetcher;
    }

    @Override
    public void prefetch(String url, String referer, String name, String expect, boolean notify) {
        // One thread runs items in the order they were submitted, never two at once; the arguments
        // are captured when the item is queued.
        queue.execute(() -> prefetcher.prefetch(url, referer, name, expect, notify));
    }

    @Override
    public void loadAndForget(String url, String referer, String name, String expect) {
        queue.execute(() -> prefetcher.loadAndForget(url, referer, name, expect));
    }

    @Override
    public boolean isReachable(String url) {
        // Runs the HEAD request on the caller's thread, outside the queue, so it does not wait
        // behind queued items and returns only after the network answers.
        return prefetcher.isReachable(url);
    }
}
