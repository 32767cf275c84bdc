/*
 * Static helpers for site links and sessions. isSiteUri decides membership by scheme and host;
 * tryOpen and isHandledPath ask UrlFactory which screen a site path maps to and compare it with
 * the asking activity, and start launches the result. Session cookies flow both ways: getCookies
 * builds the bundle each embedded page receives from AuthState, and handlePageLoaded reads WebView
 * cookies back to save a renewed ring. The rest are small path, clipboard, store and user-agent
 * helpers.
 */
package ru.norlavia.android.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.util.Locale;
import java.util.regex.Matcher;

import app.component.AppComponent;

import auth.AuthState;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.ui.activity.AuthActivity;

import urls.UrlPatterns;

/**
 * Site links: which URLs belong to the site, starting the screens UrlFactory routes them to, and the
 * session cookies the pages carry.
 */
public class DeepLinks {
    /** Prefix of the app's intent extra, action and broadcast names. */
    public static final String PREFIX = "ru.drom.baza.android.app";
    public static final String SITE_URL = "https://board.example";
    /** Site hosts; their subdomains belong to the site too. Search suggestions link to board.portal.example. */
    public static final String[] SITE_HOSTS = {"board.example", "classifieds.example", "autosite.example",
            "listings.example", "market.example", "board.portal.example"};
    /** Session cookie names: the signed-in user's key and the session ring. */
    public static final String COOKIE_AUTH = "boobs";
    public static final String COOKIE_RING = "ring";

    public static boolean isSiteUri(Uri uri) {
        // Only http or https URIs with a host qualify; relative, mailto or null URIs give false.
        if (uri == null || uri.getHost() == null
                || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }
        // Locale.ENGLISH keeps lower-casing independent of the device locale.
        String host = uri.getHost().toLowerCase(Locale.ENGLISH);
        for (String siteHost : SITE_HOSTS) {
            // The leading dot makes a subdomain match while a host that merely ends in the same
            // letters does not.
            if (host.equals(siteHost) || host.endsWith("." + siteHost)) return true;
        }
        return false;
    }

    /** A site URL (relative ones are on the site) can be shown in the app. */
    public static boolean isInternalUrl(Activity activity, String url, String referer) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // A URI with no scheme, such as "/bulletin/5", counts as internal.
        return uri.isRelative() || isSiteUri(uri);
    }

    /**
     * Starts the intent without throwing; the sign-in screen is started for result under code 1,
     * which the screens that open it handle.
     */
    public static void start(Activity activity, Intent intent) {
        if (activity == null || intent == null) return;
        // Only an explicit intent naming the sign-in activity goes this way; every other intent is
        // started through startActivitySafe.
        if (intent.getComponent() != null && AuthActivity.class.getName().equals(intent.getComponent().getClassName())) {
            try {
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                SysUtils.logError(activity, "Unable to start sign in", e);
            }
        } else {
            SysUtils.startActivitySafe(activity, intent);
        }
    }

    /** Sid of a "/bulletin/<sid>" path, else null. */
    public static String parseBulletinSid(String path) {
        Matcher matcher = StringUtils.matcher(UrlPatterns.BULLETIN, path);
        // find() looks for the pattern anywhere in the path unless the pattern itself is anchored.
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Opens the native screen the site path routes to, unless it is the asking one. */
    public static boolean tryOpen(Activity activity, String encodedPath) {
        if (encodedPath == null) return false;
        // The path is appended to SITE_URL, so it must start with "/"; a null intent means no
        // native screen handles it.
        Intent intent = AppComponent.get().urlFactory().createAppIntent(SITE_URL + encodedPath, null);
        // When the target is the asking screen, false lets that screen keep showing the page
        // instead of opening a copy of itself.
        if (intent == null || isSameScreen(activity, intent)) return false;
        start(activity, intent);
        return true;
    }

    /** The site path routes to the asking screen, so that screen shows it in place. */
    public static boolean isHandledPath(Activity activity, String path) {
        return path != null && isSameScreen(activity, AppComponent.get().urlFactory().forUrl(SITE_URL + path, null));
    }

    public static boolean isSameScreen(Activity activity, Intent intent) {
        // Class names are compared exactly, so a subclass of the target activity does not match.
        return intent.getComponent() != null && activity.getClass().getName().equals(intent.getComponent().getClassName());
    }

    /** A directory path under the selected region ("/geo/<id>/..."). */
    public static boolean isGeoPath(String path, Context context) {
        int geoId = AppComponent.get().getGeoStorage().getGeoId();
        // A negative id means no region; with id 5, "/geo/5/cars" matches while "/geo/5" and
        // "/geo/51/x" do not.
        return geoId >= 0 && path != null && path.startsWith("/geo/" + geoId + "/");
    }

    /** Moves a directory path under the selected region, or out of any region when none is selected. */
    public static String preparePath(String encodedPath, Context context) {
        if (encodedPath == null) return null;
        int geoId = AppComponent.get().getGeoStorage().getGeoId();
        // Strips a leading region only when "/" or the end follows: with region 7, "/geo/12/cars"
        // becomes "/cars", then "/geo/7/cars", and "/geo/12" becomes "/geo/7/"; with no region,
        // "/geo/12" becomes "/".
        String path = encodedPath.replaceFirst("^/geo/\\d+(?=/|$)", "");
        if (geoId < 0) return path.isEmpty() ? "/" : path;
        return "/geo/" + geoId + (path.isEmpty() ? "/" : path);
    }

    /** The session cookies for the pages; a null value removes the cookie. */
    public static Bundle getCookies(Context context) {
        // The application context must be App, or the cast throws.
        AuthState authState = ((App) context.getApplicationContext()).getComponent().getAuthState();
        AuthState.UserInfo user = authState.getUserInfo();
        AuthState.Guest guest = authState.getGuest();
        Bundle cookies = new Bundle();
        cookies.putString(COOKIE_AUTH, user != null ? user.auth : null);
        // The signed-in user's ring wins over the guest's.
        cookies.putString(COOKIE_RING, user != null ? user.ring : guest != null ? guest.ring : null);
        return cookies;
    }

    /** A site page may renew the session ring: the signed-in session keeps the page's one. */
    public static void handlePageLoaded(Activity activity, String url) {
        if (!isSiteUri(Uri.parse(url))) return;
        AuthState authState = AppComponent.get().getAuthState();
        AuthState.UserInfo user = authState.getUserInfo();
        String cookies = CookieManager.getInstance().getCookie(url);
        // Only a signed-in session is updated; guest rings are never saved from pages.
        if (user == null || cookies == null) return;
        String auth = null;
        String ring = null;
        // CookieManager returns "a=1; b=2"; splitting with a limit of 2 keeps values that contain
        // "=", and a later duplicate name overrides an earlier one.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length < 2) continue;
            if (COOKIE_AUTH.equals(pair[0])) auth = pair[1];
            if (COOKIE_RING.equals(pair[0])) ring = pair[1];
        }
        // The ring is saved only when the page still carries this user's auth value and a
        // non-empty ring that differs, so a page from another session changes nothing.
        if (user.auth.equals(auth) && !StringUtils.isEmpty(ring) && !ring.equals(user.ring)) {
            authState.saveSession(user.auth, ring);
        }
    }

    public static boolean pathEquals(String path, String other) {
        // Equality that accepts nulls: two nulls are equal.
        return path == null ? other == null : path.equals(other);
    }

    public static String truncate(String text, int max) {
        // Length is counted in Java chars, so text is cut after max UTF-16 units.
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static Intent createStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /** Names the app and its version to the site and the API. */
    public static String getAppUserAgent() {
        App app = App.getInstance();
        String version;
        try {
            // The result is "<package>/<versionName>", with "unknown" when the package info cannot
            // be found.
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return app.getPackageName() + "/" + version;
    }
}
