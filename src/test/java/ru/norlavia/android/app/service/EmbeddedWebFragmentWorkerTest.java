/*
 * Exercises the embedded web worker's two jobs against StubServer. The first is the route check,
 * which sets or clears a shared route-unavailable flag. The second is page prefetch, which fills
 * the prefetcher's page cache. Each route check goes through checkRoute, which seeds the flag,
 * starts the check and drains the main looper so the work WorkManager posted runs before the flag
 * is read. Tests that change StubServer data or stop it restore it in finally blocks, so later
 * tests see the normal config and a running server.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.Data;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

import prefetch.QueuedPrefetcher;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import server.StubServer;

public class EmbeddedWebFragmentWorkerTest extends AppTestBase {
    /** Route check: the API answers with an error while the site's probe answers: the route is marked unavailable. */
    @Test
    public void routeCheckSetsTheFlagWhenOnlyTheConfigCallFails() throws Exception {
        JSONObject config = StubServer.data.getJSONObject("config");
        // Replacing the config object with a plain string makes the config call fail while the
        // other stubbed answers stay intact.
        StubServer.data.put("config", "broken");
        try {
            assertEquals(true, checkRoute(false));
        } finally {
            StubServer.data.put("config", config);
        }
    }

    /** The flag is cleared when the config call works, when no probe answers either, and offline. */
    @Test
    public void routeCheckClearsTheFlagOtherwise() throws Exception {
        // Each call here seeds the flag as true, so a false result proves the check actively
        // cleared it.
        assertEquals(false, checkRoute(true));
        StubServer.stop();
        try {
            assertEquals(false, checkRoute(true));
        } finally {
            StubServer.start();
        }
        // With no active network the check must return before sending anything, so the request
        // count taken here has to be unchanged afterwards.
        int requests = StubServer.requests.size();
        // Clearing the active network info makes the app see itself as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(false, checkRoute(true));
        assertEquals(requests, StubServer.requests.size());
    }

    /** Page prefetch: a prefetched page lands in the page cache; an error page or another content type does not. */
    @Test
    public void prefetchStoresThePageInTheCache() throws Exception {
        QueuedPrefetcher prefetcher = (QueuedPrefetcher) app().getComponent().getPrefetcher();
        // Each row is a path and a content type sent as DATA: a page served as HTML, a path
        // StubServer does not serve, and a page declared as JSON.
        String[][] cases = {{"/furniture/", "text/html"}, {"/no-such-page", "text/html"}, {"/sport/", "application/json"}};
        for (String[] item : cases) {
            BaseWorker.enqueueWork(context, EmbeddedWebFragmentWorker.class, BaseWorker.actionBuilder("prefetch")
                    .putString("URL", "https://board.example" + item[0]).putString("DATA", item[1]).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An empty task submitted to the prefetch queue and awaited with get() holds the
        // assertions until the queue has reached it, behind the prefetch work queued earlier.
        prefetcher.queue.submit(() -> { }).get();
        assertTrue(prefetcher.prefetcher.pages.get("https://board.example/furniture/").contains("<h1>Мебель</h1>"));
        assertNull(prefetcher.prefetcher.pages.get("https://board.example/no-such-page"));
        assertNull(prefetcher.prefetcher.pages.get("https://board.example/sport/"));
    }

    boolean checkRoute(boolean before) {
        AtomicBoolean flag = app().getComponent().getRouteUnavailableFlag();
        // Seeding the flag with the opposite of the expected outcome makes each assertion show a
        // change, not a leftover value.
        flag.set(before);
        EmbeddedWebFragmentWorker.checkRoute(context);
        shadowOf(Looper.getMainLooper()).idle();
        return flag.get();
    }
}
