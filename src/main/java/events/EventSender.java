/*
 * Maps each EventTracker call onto a Firebase Analytics event, naming events by the text of their
 * string resources. Firebase's standard names (screen_view, share, view_item, login) are used
 * where they fit. trackScreen, setProperty and a successful trackLogin also write CrashReporter
 * keys, so describe() reflects the last screen, the user properties and the login.
 */
package events;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import crash.CrashReporter;

import ru.norlavia.android.app.App;

/**
 * Sends events to Firebase Analytics and keeps the current screen and properties as crash keys.
 */
public class EventSender implements EventTracker {
    public final App app;
    public final FirebaseAnalytics analytics;
    public final CrashReporter crashReporter;

    public EventSender(App app, Tracker tracker, FirebaseAnalytics analytics, CrashReporter crashReporter) {
        this.app = app;
        this.analytics = analytics;
        this.crashReporter = crashReporter;
    }

    @Override
    public void track(int eventRes) {
        analytics.logEvent(app.getString(eventRes), new Bundle());
    }

    @Override
    public void trackEvent(int eventRes, String label, long value) {
        // label and value travel as parameters named "label" and "value" on the event named by
        // eventRes.
        Bundle params = new Bundle();
        params.putString("label", label);
        params.putLong("value", value);
        analytics.logEvent(app.getString(eventRes), params);
    }

    @Override
    public void trackScreen(int screenRes, Activity activity) {
        String screen = app.getString(screenRes);
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        // A null activity leaves out screen_class; screen_name is always set.
        if (activity != null) {
            params.putString("screen_class", activity.getClass().getSimpleName());
        }
        analytics.logEvent("screen_view", params);
        // Each tracked screen overwrites the "screen" crash key, so a later report names the last
        // screen shown.
        crashReporter.setCustomKey("screen", screen);
    }

    @Override
    public void logPage(int screenRes, int eventRes, String url) {
        Bundle params = new Bundle();
        params.putString("screen_name", app.getString(screenRes));
        params.putString("url", url);
        analytics.logEvent(app.getString(eventRes), params);
    }

    @Override
    public void setProperty(String name, String value) {
        analytics.setUserProperty(name, value);
        // Each user property is mirrored under the same name, e.g. setProperty("plan", "pro") also
        // makes describe() print "plan=pro".
        crashReporter.setCustomKey(name, value);
    }

    @Override
    public void trackShare(String type, String id) {
        Bundle params = new Bundle();
        // content_type and item_id are Firebase's standard parameter names for these events.
        params.putString("content_type", type);
        params.putString("item_id", id);
        analytics.logEvent("share", params);
    }

    @Override
    public void trackItemView(String type, String id) {
        Bundle params = new Bundle();
        params.putString("content_type", type);
        params.putString("item_id", id);
        analytics.logEvent("view_item", params);
    }

    /** The action is the code the screens pass (10 = added to favorites, 1 = removed). */
    @Override
    public void trackItemAction(int action, String type, String id) {
        Bundle params = new Bundle();
        params.putInt("action", action);
        params.putString("content_type", type);
        params.putString("item_id", id);
        analytics.logEvent("item_action", params);
    }

    @Override
    public void trackLogin(String method, boolean success, Long userId, String login) {
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putBoolean("success", success);
        analytics.logEvent("login", params);
        // Only a successful login records user_login; a failed attempt leaves any earlier value in
        // place.
        if (success) {
            crashReporter.setCustomKey("user_login", login);
        }
    }
}
