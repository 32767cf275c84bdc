/*
 * Holds at most one attached fragment: attach and detach bracket its lifetime, and canHandle
 * claims bridge-prefixed events only while one is attached. The open methods start native screens
 * through DeepLinks with URLs built by UrlFactory; the view and fragment arguments are not used.
 */
package bridge;

import android.app.Activity;
import android.webkit.WebView;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;

import urls.UrlFactory;

/**
 * Native side of an optional page bridge through which a page reports its own events and hands
 * links to native screens. No site page offers it to this app, so isSupported answers false and
 * the screens use their page scripts and DeepLinks instead; the open methods route like those
 * fallbacks do.
 */
public class JsBridge {
    public static final String EVENT_PREFIX = "web-view:bridge:";

    public EmbeddedWebFragment fragment;

    public static boolean isSupported(EmbeddedWebFragment fragment) {
        return false;
    }

    public void attach(EmbeddedWebFragment fragment) {
        this.fragment = fragment;
    }

    public void detach(EmbeddedWebFragment fragment) {
        // Clears only when the same fragment detaches, so a late detach from an old fragment does
        // not unset a newer one.
        if (this.fragment == fragment) {
            this.fragment = null;
        }
    }

    /**
     * Events of the bridge itself, as opposed to the page's own script replies.
     */
    public boolean canHandle(String event) {
        return fragment != null && event != null && event.startsWith(EVENT_PREFIX);
    }

    public void onJsEvent(String event) {
    }

    public void openGeo(Activity activity, WebView view, EmbeddedWebFragment fragment, UrlFactory factory,
            String geoId, String url, String referer) {
        // Builds the geo screen link from the geo id, the page URL and the referer.
        DeepLinks.start(activity, factory.forGeo(geoId, url, referer));
    }

    public void openBulletin(Activity activity, WebView view, EmbeddedWebFragment fragment, UrlFactory factory,
            String sid, String url, String referer) {
        // Opened by URL and referer alone; the sid is not used.
        DeepLinks.start(activity, factory.forUrl(url, referer));
    }

    public void openUrl(Activity activity, WebView view, EmbeddedWebFragment fragment, UrlFactory factory,
            String url, String referer) {
        // A URL that is not internal starts nothing here.
        if (DeepLinks.isInternalUrl(activity, url, referer)) {
            DeepLinks.start(activity, factory.forUrl(url, referer));
        }
    }
}
