/*
 * Shows one bulletin page in the web view and keeps the toolbar bookmark items in step with the
 * page. Once the page is ready, a script reports the page's bookmark link. onJsMessage turns that
 * report, page events or JsBridge messages into the bookmarked state, and onPrepareOptionsMenu
 * shows the add or the remove item from it. The menu actions click the same link by script, track
 * analytics and share the starting URL. shouldOverrideUrlLoading stops links to this bulletin and
 * site service links, and opens other bulletins and internal links in new screens before calling
 * finishIfNoHistory.
 */
package ru.norlavia.android.app.ui.activity;

import ru.norlavia.android.app.R;
import bridge.JsBridge;

import permissions.PushPermissionRequester;

import uikit.ErrorDialog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

import data.BulletinStore;

import webmenu.WebMenu;

public class BulletinViewActivity extends WebViewActivity {

  /**
   * Holds the flag for whether the bookmark notice dialog was already shown.
   */
  public final BulletinStore bulletinStore = services.bulletinStore();

  /**
   * Set to "0" in onCreate when the intent has no sid, so the sid.equals calls later never run on
   * null.
   */
  public String sid;
  /**
   * Cache filled by getBulletinId.
   */
  public String cachedBulletinId;

  /**
   * Address of the page's bookmark link as last reported by script; clickBookmarkLink does nothing
   * until it is set.
   */
  public String bookmarkUrl = null;
  /**
   * Stays null until the page reports a bookmark state, and while null both bookmark items are
   * hidden.
   */
  public Boolean bookmarked = null;

  public MenuItem bookmarkItem;
  public MenuItem removeBookmarkItem;
  public PushPermissionRequester permissionRequester;

  public JsBridge jsBridge;

  @Override
  public int getLayoutId() {
    return R.string.ga_screen_bulletin;
  }

  /**
   * Both sid and url must be non-null; the intent also carries slide-in and fade-out transitions.
   */
  public static Intent createIntent(Context context, String bulletinSid, String url, String referer) {
    SysUtils.checkNotNull(bulletinSid);
    SysUtils.checkNotNull(url);

    return fillIntent(new Intent(context, BulletinViewActivity.class), url, referer)
        .putExtra("ru.drom.baza.android.app.extra.BULLETIN_SID", bulletinSid)
        .putExtra("ru.drom.baza.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
        .putExtra("ru.drom.baza.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    sid = getIntent().getStringExtra("ru.drom.baza.android.app.extra.BULLETIN_SID");

    if (StringUtils.isEmpty(sid)) {
      sid = "0";
      SysUtils.logError(BulletinViewActivity.class.getSimpleName(), "No bulletin sid!", null);
    }

    super.onCreate(savedInstanceState);

    // Runs on every creation, including recreation.
    trackOpen();

    // A null bridge means bookmarks run through the page's a.doBookmark link and script replies.
    jsBridge = JsBridge.isSupported(getWebFragment())
        ? new JsBridge()
        : null;

    // Created here but asked to prompt only in onJsMessage, when a bookmark link is reported.
    permissionRequester = new PushPermissionRequester(this, getPushSettings());
  }

  @Override
  public void onResume() {
    super.onResume();

    // Attached on resume and detached on pause, so the bridge is bound only while the screen is in
    // the foreground.
    if (jsBridge != null) {
      jsBridge.attach(getWebFragment());
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (jsBridge != null) {
      jsBridge.detach(getWebFragment());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.bulletin, menu);
    bookmarkItem = menu.findItem(R.id.action_bookmark);
    removeBookmarkItem = menu.findItem(R.id.action_remove_bookmark);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Adding a bookmark clicks the page link and may show the one-time notice dialog; removing
    // only clicks. Up navigation is tracked and then still handled by the base class.
    if (item.getItemId() == R.id.action_bookmark) {
      trackAddBookmark();
      clickBookmarkLink();
      showBookmarkErrorDialog();
      return true;

    } else if (item.getItemId() == R.id.action_remove_bookmark) {
      trackRemoveBookmark();
      clickBookmarkLink();
      return true;

    } else if (item.getItemId() == R.id.action_share) {
      trackShare();
      shareBulletin();
      return true;

    } else if (item.getItemId() == android.R.id.home) {
      analytics.track(R.string.ga_nav_up);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // bookmarked false shows the add item, true shows the remove item, and null hides both.
    if (bookmarkItem != null) {
      bookmarkItem.setVisible(bookmarked != null && !bookmarked);
    }
    if (removeBookmarkItem != null) {
      removeBookmarkItem.setVisible(bookmarked != null && bookmarked);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The script result is tagged "jsBookmark" so onJsMessage can tell a click from the page-ready
   * probe.
   */
  public final void clickBookmarkLink() {
    final EmbeddedWebFragment webFragment = getWebFragment();
    if (webFragment != null && bookmarkUrl != null) {
      webFragment.executeScript(
          "var link = document.querySelector('a.doBookmark'); if (link != null) { link.click(); return link.href; } else { return ''; }",
          "jsBookmark");
    }
  }

  @Override
  public void onReceivedTitle(WebView webView, String title) {
    // nothing
  }

  @Override
  public void onPageStarted(WebView webView, String url) {
    super.onPageStarted(webView, url);

    // Only when this screen is the root of its task does the task description show the URL being
    // loaded.
    if (isTaskRoot()) {
      setTaskDescription(
          new ActivityManager.TaskDescription(url, null, getResources().getColor(R.color.primary)));
    }
  }

  @Override
  public void onPageFinished(WebView webView) {
    super.onPageFinished(webView);

    // showContent is called only when the finished page is a site page whose bulletin sid matches
    // this screen's sid.
    final String url = webView.getUrl();
    if (!StringUtils.isEmpty(url)) {
      Uri uri = Uri.parse(url);
      final String path = uri.getEncodedPath();
      if (DeepLinks.isSiteUri(uri) && !StringUtils.isEmpty(path)) {
        final String bulletinSid = DeepLinks.parseBulletinSid(path);
        if (sid.equals(bulletinSid)) {
          SysUtils.runIfNotNull(getWebFragment(), f -> f.showContent());
        }
      }
    }
  }

  @Override
  public void onPageReady(WebView webView) {
    super.onPageReady(webView);

    // The two registered events and the probe script's result both arrive through onJsMessage; the
    // probe is tagged with an empty name and returns the link's href or an empty string.
    final EmbeddedWebFragment webFragment = getWebFragment();
    if (webFragment != null) {
      webFragment.addEventListener("web-view:bookmark:added", "");
      webFragment.addEventListener("web-view:bookmark:removed", "");

      webFragment.executeScript(
          // Пробуем найти ссылку для добавления закладки на странице
          "var link = document.querySelector('a.doBookmark'); return link != null ? link.href : ''",
          ""
      );
    }
  }

  @Override
  public void onJsMessage(String url, String name) {
    // For a link report, bookmarked is (name is "jsBookmark") XOR (address contains "/remove").
    // For example, the page-ready probe finding a link without "/remove" gives false != false, so
    // not bookmarked; clicking that link gives true != false, so bookmarked; a probe finding a
    // "/remove" link gives false != true, so bookmarked.
    if (jsBridge != null && jsBridge.canHandle(url)) {
      jsBridge.onJsEvent(url);

    } else if (url != null && url.contains("/bookmark")) {
      bookmarkUrl = url;

      bookmarked = "jsBookmark".equals(name) != bookmarkUrl.contains("/remove");
      supportInvalidateOptionsMenu();

      // The push permission prompt is tied to the first and every later bookmark link report.
      if (permissionRequester != null) {
        permissionRequester.requestIfNeeded(host);
      }
      return;

    } else if ("web-view:bookmark:added".equals(url)) {
      // Page events set the state directly, without needing a link address.
      bookmarked = Boolean.TRUE;
      supportInvalidateOptionsMenu();

    } else if ("web-view:bookmark:removed".equals(url)) {
      bookmarked = Boolean.FALSE;
      supportInvalidateOptionsMenu();
    }
  }

  @Override
  public void onMenuEvent(int menuId, WebMenu.MenuEvent event) {
    // nothing
  }

  public final void trackAddBookmark() {
    analytics.track(R.string.ga_action_bookmark_add);
    analytics.trackItemAction(10, "bulletin", getBulletinId());
  }

  public final void trackRemoveBookmark() {
    analytics.track(R.string.ga_action_bookmark_remove);
    analytics.trackItemAction(1, "bulletin", getBulletinId());
  }

  public final void trackShare() {
    analytics.trackEvent(R.string.ga_action_share_bulletin, "", 0L);
    analytics.trackShare("bulletin", getBulletinId());
  }

  @Override
  public void onBackPressed() {
    // Back first closes the checker if it is shown, and leaves the screen only when it is not.
    if (isCheckerShown()) {
      hideChecker();

    } else {
      analytics.track(R.string.ga_nav_back);
      super.onBackPressed();
    }
  }

  public final void trackOpen() {
    analytics.trackItemView("bulletin", getBulletinId());
  }

  public final void shareBulletin() {
    // Shares the intent's starting URL rather than the page now loaded, followed by a space and
    // the page title when one is known.
    final String url = getCurrentUrl();
    if (!StringUtils.isEmpty(url)) {
      final String title = EmbeddedWebFragment.getPageTitle(getSupportFragmentManager());
      startActivitySafe(Intent.createChooser(SysUtils.createShareIntent(url + (StringUtils.isEmpty(title) ? "" : " " + title)), null));
    }
  }

  public final String getCurrentUrl() {
    return getUrlExtra();
  }

  public final String getBulletinId() {
    // A null result is never cached because of this != null test, so it is computed again on each
    // call.
    if (cachedBulletinId != null) {
      return cachedBulletinId;
    }

    final String url = getUrlExtra();
    if (StringUtils.isEmpty(url)) {
      return null;
    }

    // The last path segment is capped at its final 100 characters; a 130-character segment keeps
    // characters 30 to 129. The result is null when the URL is empty or has no segments.
    String result = Uri.parse(url).getLastPathSegment();
    if (result != null && result.length() > 100) {
      result = result.substring(result.length() - 100);
    }
    return cachedBulletinId = result;
  }

  public final void showBookmarkErrorDialog() {
    try {
      // Shown only while the store's flag is unset and no dialog with the same tag is already
      // present. A RuntimeException from showing it is logged, not thrown.
      if (!bulletinStore.isDialogShown()) {
        if (findFragment(ErrorDialog.TAG) == null) {
          new ErrorDialog().show(getSupportFragmentManager(), ErrorDialog.TAG);
          bulletinStore.setDialogShown(true);
        }
      }

    } catch (RuntimeException error) {
      SysUtils.logError(this, "Unable to show dialog", error);
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    final Uri uri = Uri.parse(url);
    final String referrer = getUrlOrReferer();
    final String path = uri.getEncodedPath();

    // A site link naming this same sid returns true so nothing loads; another sid opens through
    // the bridge or a new screen. The listed service paths return true. Other site links go
    // through the bridge or, when internal, to a new screen, as do internal links off the site.
    // Every branch that does not return true calls finishIfNoHistory and returns false.
    if (DeepLinks.isSiteUri(uri) && !StringUtils.isEmpty(path)) {
      final String bulletinSid = DeepLinks.parseBulletinSid(path);
      if (bulletinSid != null) {
        if (sid.equals(bulletinSid)) {
          return true;
        }

        if (jsBridge != null) {
          jsBridge.openBulletin(this, webView, getWebFragment(), urlFactory, bulletinSid, url, referrer);
        } else {
          DeepLinks.start(this, urlFactory.forUrl(url, referrer));
        }

        finishIfNoHistory();
        return false;
      }

      // Служебные ссылки, которые не следует обрабатывать
      if (path.startsWith("/bookmark/") || (path.equals("/verify") && uri.getEncodedQuery() != null) ||
          path.startsWith("/bulletin/" + sid + "/prohibitDialogs") || path.startsWith("/bulletin/" + sid + "/allowDialogs") ||
          path.startsWith("/personal/messaging/hide-dialog") || path.startsWith("/personal/messaging/show-dialog") ||
          path.startsWith("/bulletin/" + sid + "/petition")) {
        return true;
      }

      if (jsBridge != null) {
        jsBridge.openUrl(this, webView, getWebFragment(), urlFactory, url, referrer);
      } else if (DeepLinks.isInternalUrl(this, url, referrer)) {
        DeepLinks.start(this, urlFactory.forUrl(url, referrer));
      }
    } else if (DeepLinks.isInternalUrl(this, url, referrer)) {
      DeepLinks.start(this, urlFactory.forUrl(url, referrer));
    }

    finishIfNoHistory();
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (permissionRequester != null) {
      permissionRequester.handleResult(requestCode, host);
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

}
