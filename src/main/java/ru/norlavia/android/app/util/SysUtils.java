/*
 * Process-wide helpers used across the screens. Two log sinks are here: one writes to logcat and
 * tags errors with the state of the single shared crash reporter; the other turns errors into
 * rate-limited analytics events. The rest are small stateless helpers: null handling, argument
 * checks, intent building and starting, a WebView version check from the user agent, and a
 * launcher badge broadcast fed from the unread counters. Only crashReporter and each
 * EventLogSink's lastSent hold state.
 */
package ru.norlavia.android.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.util.Consumer;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.Logger;
import crash.CrashReporter;
import events.EventTracker;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

public class SysUtils {

    /**
     * WebView releases older than this major version are reported as outdated.
     */
    public static final int MIN_WEBVIEW_VERSION = 80;

    /**
     * find() takes the first "Chrome/<digits>" in the user agent, so "... Chrome/79.0.3945 ..."
     * yields group(1) = "79", which is below 80 and counts as outdated.
     */
    public static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)");

    public static CrashReporter crashReporter;

    /**
     * Writes the log to logcat; errors carry the state kept by the crash reporter.
     */
    public static class AppLogger implements Logger.Sink {
        /**
         * Fetched once through getCrashReporter, so this sink shares the same reporter instance
         * that the rest of the process fills.
         */
        public final CrashReporter reporter;

        public AppLogger(App app) {
            reporter = getCrashReporter(app);
        }

        @Override
        public void warn(String tag, String message, Throwable error) {
            Log.w(tag, message, error);
        }

        @Override
        public void error(String tag, String message, Throwable error) {
            // The reporter's description is appended in brackets after the message, so every
            // logged error carries the reporter's current state.
            Log.e(tag, message + " [" + reporter.describe() + "]", error);
        }
    }

    /**
     * Reports errors as analytics events, at most one per interval so an error loop cannot flood
     * the tracker. Warnings are not reported.
     */
    public static class EventLogSink implements Logger.Sink {
        public final EventTracker tracker;
        public final long intervalMillis;
        /**
         * Long.MIN_VALUE marks "nothing sent yet", so the first error always passes whatever the
         * value of the elapsed-time clock.
         */
        public long lastSent = Long.MIN_VALUE;

        public EventLogSink(EventTracker tracker, long intervalMillis) {
            this.tracker = tracker;
            this.intervalMillis = intervalMillis;
        }

        @Override
        public void warn(String tag, String message, Throwable error) {
        }

        @Override
        public void error(String tag, String message, Throwable error) {
            // The check and the update of lastSent happen under one lock, so two threads cannot
            // both pass inside the same interval. The tracker call is made after the lock is
            // released.
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                // Example: with an interval of 60000, lastSent 10000 and now 50000, the gap of
                // 40000 is under the interval and the error is dropped; at now 70000 it is sent.
                // Dropped errors are neither counted nor queued.
                if (lastSent != Long.MIN_VALUE && now - lastSent < intervalMillis) {
                    return;
                }
                lastSent = now;
            }
            // Only the exception's simple class name goes to the tracker, never its message or
            // stack trace; each event carries the value 1.
            tracker.trackEvent(R.string.ga_event_app_error,
                    tag + ": " + message + (error == null ? "" : " " + error.getClass().getSimpleName()), 1);
        }
    }

    /**
     * One reporter per process: the component fills it, the log reads it.
     */
    public static synchronized CrashReporter getCrashReporter(App app) {
        // The method is synchronized, so concurrent first callers still get the same single
        // instance.
        if (crashReporter == null) {
            crashReporter = new CrashReporter();
        }
        return crashReporter;
    }

    /**
     * The tag is a String, a Class or the object that logs; the error may be null.
     */
    public static void logError(Object tag, String message, Throwable error) {
        Logger.error(tag, message, error);
    }

    public static void logWarning(String tag, String message, Throwable error) {
        Logger.warn(tag, message, error);
    }

    public static <T> T defaultIfNull(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public static <T> void runIfNotNull(T value, Consumer<T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    /**
     * Runs the action only when the object is of the given type, e.g. a host activity that
     * implements a listener.
     */
    public static <T> void ifInstanceOf(Class<T> type, Object object, Consumer<T> action) {
        if (type.isInstance(object)) {
            // isInstance is false for null, so a null object never runs the action, and the cast
            // after the check cannot fail.
            action.accept(type.cast(object));
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Throws IllegalArgumentException unless the URL is absolute (scheme and host).
     */
    public static void checkUrl(String url) {
        // A null or empty URL is never parsed. "/path" has no scheme and "mailto:x" has no host,
        // so both throw.
        Uri uri = StringUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || StringUtils.isEmpty(uri.getScheme()) || StringUtils.isEmpty(uri.getHost())) {
            throw new IllegalArgumentException("Not an absolute url: " + url);
        }
    }

    public static Intent createShareIntent(String text) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Returns false instead of throwing when there is no activity or nothing handles the intent.
     */
    public static boolean startActivitySafe(Activity activity, Intent intent) {
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // The activity serves as the log tag, and the intent's description is included in the
            // message.
            logError(activity, "Unable to start activity " + intent, e);
            return false;
        }
    }

    /**
     * Reads the major version from the WebView's user agent; without one the view is not
     * reported.
     */
    public static boolean isWebViewOutdated(WebView webView) {
        // A null view or user agent is matched as empty text, so find() fails and the view is
        // reported as not outdated.
        String userAgent = webView == null ? null : webView.getSettings().getUserAgentString();
        Matcher matcher = StringUtils.matcher(CHROME_VERSION, userAgent);
        return matcher.find() && Integer.parseInt(matcher.group(1)) < MIN_WEBVIEW_VERSION;
    }

    public static <T> List<T> listOf(T[] items) {
        // Arrays.asList wraps the array without copying it: later writes to the array show through
        // the list, but the list itself rejects changes.
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /**
     * Null when the key is absent or holds JSON null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL; any other value goes
        // through optString, which turns non-strings into text (5 becomes "5").
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The launcher badge shows the unread dialogs and notifications together.
     */
    public static void updateCounters(App app, Map<String, Integer> counters) {
        if (counters == null) {
            return;
        }
        // A missing counter counts as 0, so {unreadDialogs: 3} gives a badge of 3.
        setBadgeCount(app, defaultIfNull(counters.get("unreadDialogs"), 0)
                + defaultIfNull(counters.get("unreadNotifications"), 0));
    }

    /**
     * Android has no badge API of its own: launchers that show badges listen for this broadcast.
     */
    public static void setBadgeCount(Context context, int count) {
        // The component of the launch intent names the launcher activity that the broadcast
        // identifies. Without a launch intent nothing is sent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            return;
        }
        // Negative counts are clamped to 0 before they are broadcast.
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", Math.max(count, 0))
                .putExtra("badge_count_package_name", launcher.getPackageName())
                .putExtra("badge_count_class_name", launcher.getClassName()));
    }
}
