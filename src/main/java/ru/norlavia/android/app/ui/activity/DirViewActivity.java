/*
 * Shows an embedded web page for a directory view and ties it to search, region choice, sharing
 * and analytics. Navigation from the page goes through shouldOverrideUrlLoading, which sends
 * region links to jsBridge or DeepLinks and opens other internal links as new screens. While
 * started, a geo-selected broadcast reloads the page through reloadWithEncodedPath, which sets
 * pathChanged so onPageFinished can clear the stale history. The current URL and title are saved
 * as the last search from several page and lifecycle callbacks, but only while resumed is true,
 * which onResume sets and onPause clears.
 */
package ru.norlavia.android.app.ui.activity;

import bridge.JsBridge;

import search.SearchHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import auth.AuthState;

import androidx.core.util.ObjectsCompat;

import regions.Region;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

import urls.UrlPatterns;

import location.GeoStorage;

public class DirViewActivity extends WebViewActivity implements SearchHelper.SearchListener {

    public static final Pattern[] QUERY_PATTERNS = {
        Pattern.compile("query=([^&#]+)"),
        Pattern.compile("/\\+/([^/]+)")
    };

    public static final IntentFilter GEO_SELECTED_FILTER =
        new IntentFilter(GeoStorage.ACTION_GEO_SELECTED);

    /**
     * Taken from the services object during field initialization, before onCreate runs.
     */
    public final AuthState authState = services.getAuthState();
    public final GeoStorage geoStore = services.getGeoStorage();
    public final SearchHelper searchHelper = new SearchHelper(this, this);
    /**
     * Gates saveSearchHistory, so titles and URLs are only recorded while the screen is in the
     * foreground.
     */
    public final AtomicBoolean resumed = new AtomicBoolean(false);
    /**
     * Set when a reload rewrote the path, and consumed with getAndSet in onPageFinished so history
     * is cleared exactly once per rewrite.
     */
    public final AtomicBoolean pathChanged = new AtomicBoolean(false);

    /**
     * Null when JsBridge.isSupported rejects the web fragment, so every use checks for null first.
     */
    public JsBridge jsBridge;

    /**
     * Registered in onStarted and unregistered in onStopped, so geo changes only trigger a reload
     * while the screen is started.
     */
    public final BroadcastReceiver geoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragment(DirViewActivity.this);
        }
    };

    /**
     * Current fragment URL passed through DeepLinks.truncate with a limit of 100, used as the
     * value for analytics.
     */
    private String getDirectory() {
        return DeepLinks.truncate(getFragmentUrl(), 100);
    }

    /**
     * The open-dir event is always sent, but the share event only when a non-empty directory
     * string exists.
     */
    private void trackDirShare() {
        analytics.trackEvent(R.string.analytics_open_dir, "", 0L);

        String directory = getDirectory();
        if (!StringUtils.isEmpty(directory)) {
            analytics.trackShare("dir", directory);
        }
    }

    private void setDirProperty() {
        String path = getDirectory();
        if (!StringUtils.isEmpty(path)) {
            analytics.setProperty("dir", path);
        }
    }

    /**
     * Returns null for a null input or when no pattern matches.
     */
    public static String extractDirFromQuery(String query) {
        if (query == null) return null;
        for (Pattern pattern : QUERY_PATTERNS) {
            Matcher matcher = pattern.matcher(query);
            if (matcher.find()) {
                return StringUtils.decode(matcher.group(1));
            }
        }
        return null;
    }

    @Override
    public String getDirQuery() {
        return extractDirFromQuery(getFragmentUrl());
    }

    private void shareDirectory() {
        String fragmentUrl = getDirUrl();
        if (!StringUtils.isEmpty(fragmentUrl)) {
            String fragmentTitle = getFragmentTitle();
            fragmentUrl += (StringUtils.isEmpty(fragmentTitle) ? "" : " " + fragmentTitle);
            startActivitySafe(Intent.createChooser(SysUtils.createShareIntent(fragmentUrl), null));
        }
    }

    public final String getDirUrl() {
        return getFragmentUrl();
    }

    /**
     * Treats a title as unusable when it is empty or contains any listed marker, including "http"
     * (a title that shows a URL). The checks are case-sensitive substring checks.
     */
    public final boolean isErrorText(String title) {
        return StringUtils.isEmpty(title)
            || title.contains("http")
            || title.contains("Не удалось")
            || title.contains("Ошибка")
            || title.contains("Error")
            || title.contains("Fail")
            || title.contains("Bad")
            || title.contains("Подтверждение")
        ;
    }

    /**
     * The URL is checked by SysUtils.checkUrl before the intent is built, and enter and exit
     * animation resources travel as extras.
     */
    public static Intent createIntent(Context context, String url, String referer) {
        SysUtils.checkUrl(url);
        return WebViewActivity.fillIntent(new Intent(context, DirViewActivity.class), url, referer)
            .putExtra("ru.drom.baza.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
            .putExtra("ru.drom.baza.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out)
        ;
    }

    /**
     * Static entry point used by geoReceiver to reach the instance method.
     */
    public static boolean refreshFragment(DirViewActivity self) {
        return self.reloadWithEncodedPath();
    }

    /**
     * Reloads the current page without its "#" fragment, using the path as rewritten by
     * DeepLinks.preparePath and the cookies from DeepLinks. Returns false only when there is no
     * web fragment or it has no URI.
     */
    public final boolean reloadWithEncodedPath() {
        EmbeddedWebFragment webFragment = getWebFragment();
        if (webFragment != null) {
            Uri uri = webFragment.getUri();
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon().fragment(null);
                String encodedPath = uri.getEncodedPath();
                String preparedPath = DeepLinks.preparePath(encodedPath, context);
                // Only a real rewrite of the path sets pathChanged, so an unchanged path reloads
                // without clearing history later.
                if (!ObjectsCompat.equals(preparedPath, encodedPath)) {
                    builder.encodedPath(preparedPath);
                    pathChanged.set(true);
                }
                webFragment.loadUrl(
                    builder.toString(),
                    DeepLinks.getCookies(context)
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Called from page start, page finish, search completion, menu creation and resume. An empty
     * URL or an error-like title is skipped so a failed page never overwrites the stored last
     * search.
     */
    public final void saveSearchHistory() {
        if (resumed.get()) {
            String title = getFragmentTitle();
            String url = getFragmentUrl();
            if (!StringUtils.isEmpty(url) && !isErrorText(title)) {
                services.getPreferencesManager().setLastSearch(url, title);
            }
        }
    }

    @Override
    public void onStarted() {
        super.onStarted();
        // The receiver is registered on the application context, so the unregister in onStopped
        // must use the same context.
        appContext.registerReceiver(geoReceiver, GEO_SELECTED_FILTER);
    }

    @Override
    public void onStopped() {
        // Unregistered before super.onStopped, keeping the pairing with the registration in
        // onStarted.
        appContext.unregisterReceiver(geoReceiver);
        super.onStopped();
    }

    /**
     * For site URIs, a region path is opened via jsBridge, or via a deep link when there is no
     * bridge, and returns false. Handled, ignored and geo paths return true. Any other URL is
     * started as a new screen when DeepLinks treats it as internal, and the screen may then finish
     * if it has no history.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String referer = getUrlOrReferer();

        if (DeepLinks.isSiteUri(uri)) {
            String path = uri.getEncodedPath();
            Matcher matcher = StringUtils.matcher(UrlPatterns.GEO_PATH, path);
            if (matcher.find()) {
                // When the region pattern matches without a first group, the id "0" is used.
                String geoId = SysUtils.defaultIfNull(matcher.group(1), "0");
                if (jsBridge != null) {
                    jsBridge.openGeo(this, view, getWebFragment(), urlFactory, geoId, url, referer);
                } else {
                    DeepLinks.start(this, urlFactory.forGeo(geoId, url, referer));
                }
                return false;
            } else if (DeepLinks.isHandledPath(this, path)) {
                return true;
            } else if (StringUtils.matcher(UrlPatterns.IGNORED_PATH, path).find()) {
                return true;
            } else if (DeepLinks.isGeoPath(path, context)) {
                return true;
            }
        }

        if (DeepLinks.isInternalUrl(this, url, referer)) {
            DeepLinks.start(this, urlFactory.forUrl(url, referer));
        }
        finishIfNoHistory();
        return false;
    }

    /**
     * Order matters: history and the analytics property are recorded first, then DeepLinks sees
     * the loaded URL, and only then is history cleared if a path rewrite triggered this load.
     */
    @Override
    public void onPageFinished(WebView view) {
        super.onPageFinished(view);
        saveSearchHistory();
        setDirProperty();
        EmbeddedWebFragment webFragment = getWebFragment();
        if (webFragment != null) {
            DeepLinks.handlePageLoaded(this, webFragment.getUrl());

            // Clearing history after a rewritten reload keeps Back from returning to the old,
            // unprepared path.
            if (pathChanged.getAndSet(false)) {
                webFragment.clearHistory();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        super.onPageStarted(view, url);
        saveSearchHistory();
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        EmbeddedWebFragment fragment = getWebFragment();
        if (fragment != null) {
            // The event name must equal the one matched in onJsMessage, or search completion will
            // never save history.
            fragment.addEventListener("asyncViewdir.searchComplete", "");
            searchHelper.attach(fragment);
        }
    }

    @Override
    public void onJsMessage(String type, String data) {
        // Every message reaches the bridge and searchHelper, and only the search-complete event
        // also saves history.
        super.onJsMessage(type, data);
        if ("asyncViewdir.searchComplete".equals(type)) {
            saveSearchHistory();
        }
        if (jsBridge != null) {
            jsBridge.onJsEvent(type);
        }
        searchHelper.onJsEvent(type);
    }

    /**
     * Puts the query into the page URL's "query" parameter and passes null for "page". Returns
     * true even when no web fragment exists.
     */
    @Override
    public boolean onQuerySubmitted(String query) {
        EmbeddedWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.replaceQueryParams("query", query, "page", null);
            analytics.track(R.string.analytics_search_fragment_submit_query);
        }
        return true;
    }

    @Override
    public void onGeoSelected(int geoId, Region.Type type) {
        // do nothing
    }

    @Override
    public int getLayoutId() {
        return R.string.ga_screen_dirview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the geo chooser started from the options menu, and the extras use the
        // keys GeoActivity.finishWithGeo writes.
        if (2 == requestCode && RESULT_OK == resultCode) {
            int geoId = data.getIntExtra("ru.drom.baza.android.app.extra.GEO_ID", 0);
            Region.Type type = (Region.Type) data.getSerializableExtra("ru.drom.baza.android.app.extra.GEO_TYPE");
            // A missing type or a negative id is logged and shown as an error, while id 0 is
            // accepted.
            if (type == null || 0 > geoId) {
                SysUtils.logError(
                    DirViewActivity.class.getSimpleName(),
                    "Got bad selected geo " + type + " " + geoId,
                    null
                );
                showToast(R.string.common_error);
            } else {
                geoStore.setGeo(geoId, type);
                onGeoSelected(geoId, type);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Walks the web history first, and only leaves the screen once there is nothing to go back
        // to.
        if (canGoBack()) {
            goBack();
        } else {
            analytics.track(R.string.analytics_close_fragment);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFooterVisibility(View.VISIBLE);
        searchHelper.init(supportLoaderManager());
        // Decides once per creation whether a JsBridge is used for the web fragment.
        jsBridge = JsBridge.isSupported(getWebFragment()) ? new JsBridge() : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dirview, menu);
        searchHelper.setupMenu(menu);
        // Also records the last search when the menu is first built.
        saveSearchHistory();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Search intents go to searchHelper instead of the base class.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            analytics.track(R.string.analytics_search_fragment_in_dirview);
            searchHelper.handleIntent(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only when the web page can go back, and otherwise falls through to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            analytics.track(R.string.analytics_close_fragment_by_action_bar);
            EmbeddedWebFragment fragment = getWebFragment();
            if (fragment != null && fragment.canGoBack()) {
                fragment.goBack();
                return true;
            }
        } else if (item.getItemId() == R.id.menu_choose_geo) {
            analytics.track(R.string.analytics_geo_dialog_open_from_fragment);
            // Opens the geo chooser at the root with regions selectable, and its result arrives in
            // onActivityResult under request code 2.
            startActivityForResult(
                GeoActivity.createIntent(context, 0, Region.Type.ROOT, true),
                2
            );
            return true;
        } else if (item.getItemId() == R.id.menu_share_fragment) {
            trackDirShare();
            shareDirectory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the search UI and stops history recording when the screen leaves the foreground.
        searchHelper.close();
        resumed.set(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed.set(true);
        analytics.trackScreen(R.string.screen_opened_dirviewer_view, this);
        if (jsBridge != null) {
            // The bridge is attached again on every resume.
            jsBridge.attach(getWebFragment());
        }
        saveSearchHistory();
    }
}
