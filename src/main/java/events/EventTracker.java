/*
 * Declares the analytics calls that EventSender sends to Firebase and BufferedEventTracker queues
 * onto its background thread. Both implement all nine methods, so a new call has to be added to
 * each.
 */
package events;

import android.app.Activity;

/**
 * The one analytics tracker of the app. Events and screens are string resources holding their
 * names.
 */
public interface EventTracker {
    void track(int eventRes);

    void trackEvent(int eventRes, String label, long value);

    void trackScreen(int screenRes, Activity activity);

    void logPage(int screenRes, int eventRes, String url);

    void setProperty(String name, String value);

    void trackShare(String type, String id);

    void trackItemView(String type, String id);

    void trackItemAction(int action, String type, String id);

    void trackLogin(String method, boolean success, Long userId, String login);
}
