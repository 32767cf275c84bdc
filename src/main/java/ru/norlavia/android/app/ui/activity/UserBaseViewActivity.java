/*
 * Shows a site section in the embedded web page and adds search and sharing on top of the base web
 * screen. shouldLoadUrl keeps navigation in this page only for site URIs whose encoded path
 * matches UrlPatterns.USER_BASE_PATH. Other internal URLs open as a new screen through DeepLinks.
 * searchHelper is bound to the fragment once the page is ready, follows URL updates, handles
 * ACTION_SEARCH intents and is closed in onPause. Submitted queries rewrite the page's query
 * parameters, and finished or ready pages are recorded as item views under a shortened URL.
 */
package ru.norlavia.android.app.ui.activity;

import search.SearchHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;
import urls.UrlPatterns;

public class UserBaseViewActivity extends WebViewActivity implements SearchHelper.SearchListener {

    /**
     * Built with this activity as both host and listener. onCreate initialises it with the loader
     * manager only after super.onCreate, which has already run setupContent and shouldLoadUrl.
     */
    public final SearchHelper searchHelper = new SearchHelper(this, this);

    /**
     * Checks the URL with SysUtils.checkUrl, then fills the shared URL and referer extras and adds
     * enter and exit animation resources for the transition.
     */
    public static Intent createIntent(Context context, String fullUrl, String from) {
        SysUtils.checkUrl(fullUrl);
        return fillIntent(new Intent(context, UserBaseViewActivity.class), fullUrl, from)
                .putExtra("ru.drom.baza.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
                .putExtra("ru.drom.baza.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
    }

    @Override
    public boolean shouldLoadUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String referer = getUrlOrReferer();

        if (DeepLinks.isSiteUri(uri)) {
            String path = uri.getEncodedPath();
            // find() accepts a match anywhere in the encoded path, not only across the whole path;
            // a match keeps the navigation inside this WebView.
            if (StringUtils.matcher(UrlPatterns.USER_BASE_PATH, path).find()) {
                return true;
            }
        }
        // From here on the URL is never loaded in this page. Internal ones are opened elsewhere,
        // resolved against the current URL or, before one exists, the referer.
        if (DeepLinks.isInternalUrl(this, url, referer)) {
            DeepLinks.start(this, urlFactory.forUrl(url, referer));
        }

        // On the first call from setupContent there is no fragment yet, so a non-matching start
        // URL closes the activity.
        finishIfNoHistory();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupContent has already run inside super.onCreate and may have set a delay of 10 for
        // the mobile-app question path; this call sets it back to 0 for this screen.
        setCheckerDelay(0);
        searchHelper.init(supportLoaderManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_base, menu);

        searchHelper.setupMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getLayoutId() {
        // Returns a string resource, not a layout; the base class passes it to trackScreen and
        // logPage as the screen name.
        return R.string.ga_screen_user_base;
    }

    @Override
    public boolean onQuerySubmitted(String query) {
        EmbeddedWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.replaceQueryParams("query", query, "page", null);
            analytics.track(R.string.ga_action_search_submit);
        }
        // Returns true even without a fragment, so the submit always counts as handled.
        return true;
    }

    @Override
    public void onPageFinished(WebView view) {
        super.onPageFinished(view);
        trackUserDirView();
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        EmbeddedWebFragment fragment = getWebFragment();
        if (fragment != null) {
            // The page is subscribed to the search-complete event before searchHelper is attached
            // to the same fragment.
            fragment.addEventListener("asyncViewdir.searchComplete", "");
            trackUserDirView();
            searchHelper.attach(fragment);
        }
    }

    @Override
    public void onPageUpdated(String url, String title) {
        super.onPageUpdated(url, title);
        searchHelper.updateUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackScreen(R.string.screen_opened_user_base, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        searchHelper.close();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Search intents go to searchHelper instead of the base handler, so they never reach
        // setupContent and never replace the open page.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            analytics.track(R.string.ga_action_search_intent);
            searchHelper.handleIntent(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            trackUserDirShare();
            shareUserDir();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareUserDir() {
        String title = getFragmentTitle();
        String url = getCurrentUrl();

        if (!StringUtils.isEmpty(url)) {
            // Shares the URL, then a space and the title when there is one; for example, URL "u"
            // and title "T" give "u T", and an empty title gives just "u".
            startActivitySafe(Intent.createChooser(SysUtils.createShareIntent(url + (StringUtils.isEmpty(title) ? "" : " " + title)), null));
        }
    }

    private void trackUserDirShare() {
        analytics.track(R.string.ga_action_share_user_dir);
        String shortUrl = getShortUrl();
        if (!StringUtils.isEmpty(shortUrl)) {
            analytics.trackShare("userdir", shortUrl);
        }
    }

    @Override
    public String getDirQuery() {
        // Uses DirViewActivity's parser on the current page URL.
        return DirViewActivity.extractDirFromQuery(getFragmentUrl());
    }

    private void trackUserDirView() {
        String shortUrl = getShortUrl();
        if (!StringUtils.isEmpty(shortUrl)) {
            analytics.trackItemView("userdir", shortUrl);
        }
    }

    private String getShortUrl() {
        // Passes a limit of 100 characters so analytics labels stay short; an empty result skips
        // tracking in both callers.
        return DeepLinks.truncate(getFragmentUrl(), 100);
    }

    private String getCurrentUrl() {
        return getFragmentUrl();
    }
}
