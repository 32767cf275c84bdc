/*
 * Hosts one EmbeddedWebFragment in main_content and drives it from intent extras. fillIntent
 * stores an absolute URL and the referer. setupContent runs from onCreate and from every non-MAIN
 * onNewIntent; it prefers the last URL saved by onPageFinished, asks shouldLoadUrl and attaches
 * the fragment only on a fresh start. The fragment reports back through the Listener methods,
 * which subclasses override to filter navigation and react to page events. Helpers look up the
 * fragment on each call and accept its absence, while pageLoaded decides whether a refused link
 * closes the screen.
 */
package ru.norlavia.android.app.ui.activity;

import permission.PermissionRequester;
import permission.WebPermissionRequester;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class WebViewActivity extends BaseActivity implements EmbeddedWebFragment.Listener {

    /**
     * Created in checkPermissions and read in onRequestPermissionsResult to pass the outcome on to
     * the fragment. It stays null until checkPermissions first runs.
     */
    public PermissionRequester permissionHelper;
    /**
     * Set by the first finished page that has a URL and never reset. Once it is true,
     * finishIfNoHistory no longer closes the screen.
     */
    public boolean pageLoaded = false;

    /**
     * cancelNotification treats id 0 as no notification.
     */
    public static Intent createIntentWithNotification(Context context, String url, int id) {
        return createIntent(context, url, null)
                .putExtra("ru.drom.baza.android.app.extra.NOTIFICATION_ID", id);
    }

    public static Intent createIntent(Context context, String url, String from) {
        return fillIntent(new Intent(context, WebViewActivity.class), url, from);
    }

    public static Intent fillIntent(Intent intent, String url, String from) {
        Uri uri = Uri.parse(url);
        // A relative URL gets the site base prefixed, so "/x" is stored as the base followed by
        // "/x". The intent data keeps the unprefixed URI.
        intent.putExtra("ru.drom.baza.android.app.extra.URL", uri.isRelative() ? "https://board.example" + url : url);
        intent.putExtra("ru.drom.baza.android.app.extra.REFERER", from);
        intent.setData(uri);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationMode(NAVIGATION_MODE_DEFAULT);
        // Passing the saved state keeps a fragment restored by the system from being attached a
        // second time.
        setupContent(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public int getLayoutId() {
        return R.string.ga_screen_web;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Интент с ACTION_MAIN не меняет открытую страницу.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            return;
        }

        super.onNewIntent(intent);
        // setIntent must come before setupContent, which reads the URL, the last URL and the
        // referer from getIntent(). A null state forces a new fragment.
        setIntent(intent);
        setupContent(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            analytics.track(R.string.ga_action_reload);
            EmbeddedWebFragment fragment = getWebFragment();
            if (fragment != null) fragment.reload();
            return true;
        }

        if (item.getItemId() == R.id.action_copy_link) {
            String url = getFragmentUrl();
            if (url != null) {
                try {
                    // Tracking and clipboard are both inside the try, so a RuntimeException from
                    // either is logged and the toast is skipped.
                    analytics.trackEvent(R.string.ga_action_copy_link, url, 1L);
                    DeepLinks.copyToClipboard(appContext, url);
                    showToast(R.string.message_link_copied);
                } catch (RuntimeException e) {
                    SysUtils.logError(this, "Unable to copy to clipboard", e);
                }
            }
            // Consumed even when there is no URL to copy.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            // The first callback runs on grant and the second on denial; each reaches the fragment
            // only if it still exists.
            permissionHelper.onRequestResult(requestCode,
                    () -> {
                        SysUtils.runIfNotNull(getWebFragment(),
                                fragment -> fragment.onPermissionGranted());
                    },
                    () -> {
                        SysUtils.runIfNotNull(getWebFragment(),
                                fragment -> fragment.onPermissionDenied());
                    });
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getFragmentUrl() != null) {
            analytics.setProperty("url", getFragmentUrl());
        }
    }

    @Override
    public boolean shouldLoadUrl(WebView view, String url) {
        // Loads URLs that DeepLinks treats as internal relative to the current page or, before a
        // page exists, to the referer.
        if (DeepLinks.isInternalUrl(this, url, getUrlOrReferer())) {
            return true;
        }

        // A refused link leaves the screen open when it has back history or a loaded page;
        // otherwise the screen closes.
        finishIfNoHistory();
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, final int percents) {
    }

    @Override
    public void onPageReady(WebView view) {
        // Нет действий (переопределяется в наследниках)
    }

    @Override
    public void onPageUpdated(String url, String title) {
        // Нет действий (переопределяется в наследниках)
    }

    @Override
    public void onPageFinished(WebView view) {
        String url = view != null ? view.getUrl() : null;
        // With no view or an empty URL nothing is recorded, and pageLoaded stays false.
        if (StringUtils.isEmpty(url)) return;

        DeepLinks.handlePageLoaded(this, url);
        pageLoaded = true;

        // setupContent prefers this LAST_URL extra over the URL extra when it reads the same
        // intent.
        saveLastUrl(url);

        analytics.logPage(getLayoutId(), R.string.ga_event_page_opened, url);

        // The outdated-WebView prompt is offered only on this exact URL string.
        if ("https://board.example/question/mobile_app".equals(url)) {
            showUpdateSnackbar(view);
        }

        services.getAnalyticsTracker().onPageOpened(url);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        setScreenTitle(title);
    }

    @Override
    public boolean checkPermissions() {
        // Each call replaces any earlier requester. It returns false when a request had to be
        // made, and the answer then arrives in onRequestPermissionsResult.
        permissionHelper = new WebPermissionRequester(this, getContentView());
        if (!permissionHelper.isGranted()) {
            permissionHelper.request();
            return false;
        }
        return true;
    }

    public final void cancelNotification() {
        final int id = getNotificationId();
        if (id != 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(id);
        }
    }

    public void finishIfNoHistory() {
        EmbeddedWebFragment fragment = getWebFragment();
        // Closes when there is no fragment, or when no page has loaded and there is no back
        // history. A refused first link therefore closes the screen, while the same link after a
        // load does not.
        if (fragment == null || (!pageLoaded && !fragment.canGoBack())) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, OK reloads the returned URL, or else the current one, with session
        // cookies. Any other result goes back in history, or finishes when there is none.
        if (1 == requestCode) {
            EmbeddedWebFragment fragment = getWebFragment();
            if (fragment != null) {
                if (RESULT_OK == resultCode) {
                    final String url;

                    if (data != null && data.hasExtra("ru.drom.baza.android.app.extra.URL")) {
                        url = data.getStringExtra("ru.drom.baza.android.app.extra.URL");
                    } else {
                        url = fragment.getUrl();
                    }

                    // Относительные ссылки дополняются базовым адресом.
                    if (url != null) {
                        // Here only a leading "/" counts as relative, unlike fillIntent, which
                        // uses Uri.isRelative.
                        fragment.loadUrl(url.startsWith("/") ? "https://board.example" + url : url,
                                DeepLinks.getCookies(appContext));
                    }
                } else if (fragment.canGoBack()) {
                    fragment.goBack();
                } else {
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back first dismisses the checker, then steps back through web history, and only then
        // leaves the activity.
        if (isCheckerShown()) {
            hideChecker();
            return;
        }

        EmbeddedWebFragment fragment = getWebFragment();
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
            return;
        }

        super.onBackPressed();
    }

    public boolean canGoBack() {
        EmbeddedWebFragment fragment = getWebFragment();
        return fragment != null && fragment.canGoBack();
    }

    public void goBack() {
        SysUtils.runIfNotNull(getWebFragment(), fragment -> fragment.goBack());
    }

    public EmbeddedWebFragment getWebFragment() {
        // Looked up on every call, so callers get null before the fragment is attached.
        return EmbeddedWebFragment.find(getSupportFragmentManager());
    }

    public String getUrlOrReferer() {
        String url = getFragmentUrl();
        // Until the page reports a URL, the referer from the intent is used.
        return url != null ? url : getReferer();
    }

    public String getFragmentUrl() {
        EmbeddedWebFragment fragment = getWebFragment();
        return fragment != null ? fragment.getUrl() : null;
    }

    public String getFragmentTitle() {
        EmbeddedWebFragment fragment = getWebFragment();
        return fragment != null ? fragment.getPageTitle() : null;
    }

    public String getUrlExtra() {
        return getIntent().getStringExtra("ru.drom.baza.android.app.extra.URL");
    }

    public String getLastUrl() {
        return getIntent().getStringExtra("ru.drom.baza.android.app.extra.LAST_URL");
    }

    public String getReferer() {
        return getIntent().getStringExtra("ru.drom.baza.android.app.extra.REFERER");
    }

    public final int getNotificationId() {
        return getIntent().getIntExtra("ru.drom.baza.android.app.extra.NOTIFICATION_ID", 0);
    }

    public final void setupContent(Bundle savedInstanceState) {
        analytics.trackScreen(getLayoutId(), this);
        cancelNotification();

        // A URL saved by onPageFinished takes priority over the launch URL.
        String url = getLastUrl();
        if (StringUtils.isEmpty(url)) {
            url = getUrlExtra();
        }
        Bundle sessionExtra = DeepLinks.getCookies(appContext);
        String from = getReferer();

        // With no URL from either source, the screen closes before any fragment work.
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }

        // Only a fresh start asks shouldLoadUrl and attaches a fragment. The view argument is null
        // because no WebView exists yet, and a refused start URL finishes the screen.
        if (savedInstanceState == null) {
            if (shouldLoadUrl(null, url)) {
                EmbeddedWebFragment.attach(
                        getSupportFragmentManager(),
                        R.id.main_content,
                        url,
                        sessionExtra,
                        from);
            } else {
                finish();
            }
        }

        // Whichever source gave the URL, the mobile-app question path raises the checker delay to
        // 10.
        if (DeepLinks.pathEquals("/question/mobile_app", Uri.parse(url).getEncodedPath())) {
            setCheckerDelay(10);
        }
    }

    public final void showUpdateSnackbar(WebView webView) {
        // Предлагает обновить устаревший компонент WebView
        if (SysUtils.isWebViewOutdated(webView)) {
            // The snackbar stays until dismissed; its action opens the store page for the system
            // WebView package.
            Snackbar
                    .make(getContentView(),
                            "Устарел компонент WebView и может работать некорректно.",
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(
                            "Обновить",
                            view -> startActivitySafe(DeepLinks.createStoreIntent("com.google.android.webview"))
                    ).show();
        }
    }

    public final void saveLastUrl(String url) {
        // Stored in the current intent rather than in saved state. A later onNewIntent swaps in a
        // new intent, whose own extras then apply.
        getIntent().putExtra("ru.drom.baza.android.app.extra.LAST_URL", url);
    }
}
