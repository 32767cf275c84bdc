/*
 * Decorates another EventTracker. enqueue wraps each call in a Runnable and runs it on a
 * single-thread executor, so the sender's methods run off the caller's thread, one at a time, in
 * call order. Arguments are captured at call time, and trackScreen keeps its Activity referenced
 * until the queued item runs.
 */
package events;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Queues events and hands them to the sender on one background thread, in order, so callers on
 * the main thread never wait for it.
 */
public class BufferedEventTracker implements EventTracker {
    public final EventTracker sender;
    /**
     * A daemon thread, so a pending item never keeps the process from ending.
     */
    public final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "events");
        thread.setDaemon(true);
        return thread;
    });

    public BufferedEventTracker(EventTracker sender) {
        this.sender = sender;
    }

    /**
     * A failing event is logged as a warning only: errors come back here through the event log
     * sink and would loop.
     */
    public final void enqueue(Runnable event) {
        // execute returns at once and the sender runs later on the events thread, so a sender must
        // accept calls off the main thread.
        queue.execute(() -> {
            try {
                event.run();
            } catch (RuntimeException e) {
                SysUtils.logWarning("BufferedEventTracker", "Unable to send event", e);
            }
        });
    }

    @Override
    public void track(int eventRes) {
        enqueue(() -> sender.track(eventRes));
    }

    @Override
    public void trackEvent(int eventRes, String label, long value) {
        enqueue(() -> sender.trackEvent(eventRes, label, value));
    }

    @Override
    public void trackScreen(int screenRes, Activity activity) {
        enqueue(() -> sender.trackScreen(screenRes, activity));
    }

    @Override
    public void logPage(int screenRes, int eventRes, String url) {
        enqueue(() -> sender.logPage(screenRes, eventRes, url));
    }

    @Override
    public void setProperty(String name, String value) {
        enqueue(() -> sender.setProperty(name, value));
    }

    @Override
    public void trackShare(String type, String id) {
        enqueue(() -> sender.trackShare(type, id));
    }

    @Override
    public void trackItemView(String type, String id) {
        enqueue(() -> sender.trackItemView(type, id));
    }

    @Override
    public void trackItemAction(int action, String type, String id) {
        enqueue(() -> sender.trackItemAction(action, type, id));
    }

    @Override
    public void trackLogin(String method, boolean success, Long userId, String login) {
        enqueue(() -> sender.trackLogin(method, success, userId, login));
    }
}
