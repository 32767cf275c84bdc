/*
 * Shows a one-page web dialog and fills the toolbar from the page's meta tags. After each page
 * load, one script per name in TITLE_META_NAMES reads that tag's content and returns it tagged
 * with the name. onJsMessage then routes the content to the title, a coloured subtitle or a title
 * link. A title link becomes one intent that both the toolbar and a menu item start.
 */
package ru.norlavia.android.app.ui.activity;

import ru.norlavia.android.app.R;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

import uikit.ColorUtils;

public class DialogViewActivity extends OnePageWebViewActivity {

  /**
   * Each name is both the meta tag read after a page load and the tag that onJsMessage switches
   * on.
   */
  public static final String[] TITLE_META_NAMES = new String[] {
      "mapp:title", "mapp:subtitle", "mapp:title-link"
  };

  public MenuItem titleLinkItem;
  /**
   * While this is null the title-link menu item stays hidden.
   */
  public Intent titleLinkIntent;

  @Override
  public int getLayoutId() {
    return R.string.ga_screen_dialog;
  }

  public static Intent createIntent(Context context, String url, String referer) {
    return fillIntent(new Intent(context, DialogViewActivity.class), url, referer)
        .putExtra("ru.drom.baza.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
        .putExtra("ru.drom.baza.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
  }

  @Override
  public void onPageFinished(WebView webView) {
    super.onPageFinished(webView);

    final EmbeddedWebFragment webFragment = getWebFragment();
    if (webFragment != null) {
      for (String name: TITLE_META_NAMES) {
        webFragment.executeScript(
            "var meta = document.querySelector(\"meta[name='" + name + "']\"); return meta != null ? meta.getAttribute('content') : ''",
            name);
      }
    }
  }

  @Override
  public void onJsMessage(String content, String name) {
    super.onJsMessage(content, name);

    switch (name) {
      case "mapp:title":
        if (!StringUtils.isEmpty(content)) {
          setTitle(content);
        }
        break;
      case "mapp:subtitle":
        if (!StringUtils.isEmpty(content)) {
          // The page text is escaped before it is wrapped in a font tag with the subtitle colour,
          // so the text cannot add its own markup.
          setSubtitle(Html.fromHtml("<font color='" + ColorUtils.toHex(getResources().getColor(R.color.toolbar_subtitle)) + "'>" + Html.escapeHtml(content) + "</font>"));
        }
        break;
      case "mapp:title-link":
        if (!StringUtils.isEmpty(content)) {
          bindTitleLink(content);
        }
        break;
    }
  }

  /**
   * Prefers an in-app intent and falls back to urlFactory.forUrl. Invalidating the menu lets
   * onPrepareOptionsMenu show the item, and the toolbar click starts the same intent; a null
   * intent clears the click listener.
   */
  public final void bindTitleLink(String url) {
    titleLinkIntent = urlFactory.createAppIntent(url, getUrlExtra());
    if (titleLinkIntent == null) {
      titleLinkIntent = urlFactory.forUrl(url, getUrlExtra());
    }
    supportInvalidateOptionsMenu();

    final View view = findViewById(R.id.toolbarLayout);
    if (view != null) {
      view.setOnClickListener(titleLinkIntent == null ? null : (v) -> {
        startActivitySafe(titleLinkIntent);
        analytics.track(R.string.ga_action_title_link_toolbar);
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.dialog, menu);
    titleLinkItem = menu.findItem(R.id.action_profile);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (titleLinkItem != null) {
      titleLinkItem.setVisible(titleLinkIntent != null);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Compared by identity with the item found in onCreateOptionsMenu.
    if (titleLinkItem == item && titleLinkIntent != null) {
      startActivitySafe(titleLinkIntent);
      analytics.track(R.string.ga_action_title_link_menu);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    analytics.trackScreen(R.string.screen_opened_dialog, this);
  }

}
