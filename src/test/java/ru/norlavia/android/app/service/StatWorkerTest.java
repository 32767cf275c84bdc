/*
 * Checks that the analytics tracker reports page openings through the stat worker, and that events
 * failing while StubServer is stopped wait in the pending queue. open records a page and drains
 * the main looper, so the worker runs before the assertions read StubServer.events, which lists
 * what the server received in order.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import prefs.AnalyticsTracker;
import ru.norlavia.android.app.AppTestBase;
import server.StubServer;

public class StatWorkerTest extends AppTestBase {
    /** Statistics: an opened page is reported; events that fail while the API is down wait and follow the next success, oldest first. */
    @Test
    public void pageEventsAreSentAndQueuedOnesFollowTheNextSuccess() throws Exception {
        AnalyticsTracker tracker = app().getComponent().getAnalyticsTracker();
        // Cleared so that index 0 is this test's first event.
        StubServer.events.clear();
        open(tracker, "a");
        Map<String, String> event = StubServer.events.get(0);
        assertEquals("page_opened guest " + app().getComponent().getAuthState().getDeviceId(),
                event.get("event") + " " + event.get("name") + " " + event.get("device_id"));

        StubServer.stop();
        try {
            open(tracker, "b");
            open(tracker, "c");
            // Both failed events are kept and none is dropped.
            assertEquals(2, app().getComponent().getPendingQueue().size());
        } finally {
            StubServer.start();
        }
        open(tracker, "d");
        List<String> urls = new ArrayList<>();
        for (Map<String, String> sent : StubServer.events) {
            urls.add(sent.get("url").replace("https://board.example/", ""));
        }
        // a went first. b and c waited until d succeeded and then followed it, oldest first, so
        // the server saw a, d, b, c.
        assertEquals("[a, d, b, c]", urls.toString());
        assertEquals(0, app().getComponent().getPendingQueue().size());
    }

    static void open(AnalyticsTracker tracker, String page) {
        tracker.onPageOpened("https://board.example/" + page);
        // WorkManager starts the worker from the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
