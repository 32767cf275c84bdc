package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.client;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.open;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.web;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;

import location.GeoSettings;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.view.webview.WebView;

public class DirSearchTest extends AppTestBase {

    /** Submits the query in the toolbar's SearchView; answers the page the screen then loads. */
    static Uri search(WebViewActivity activity, String query) {
        MenuItem item = activity.getToolbar().getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        return Uri.parse(shadowOf(web(activity)).getLastLoadedUrl());
    }

    static String shared(WebViewActivity activity, int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void dirSearchHistoryAndShare() {
        DirViewActivity dir = open(DirViewActivity.class, "https://board.example/cars/?query=old&page=3&city=1");
        Uri page = search(dir, "red car");
        assertEquals("red car", page.getQueryParameter("query"));
        assertNull(page.getQueryParameter("page"));
        assertEquals("1", page.getQueryParameter("city"));

        // The shadow WebView names a page by its URL: this one has a title of its own.
        String[] title = {"Ошибка 404"};
        WebView titled = new WebView(dir) {
            @Override
            public String getTitle() {
                return title[0];
            }
        };
        titled.loadUrl(page.toString());
        WebViewClient client = client(dir);
        dir.getWebFragment().webView = titled;
        GeoSettings settings = app().getComponent().getSearchRepository();
        client.onPageFinished(titled, page.toString());
        assertNull(settings.getGeoName());
        title[0] = "Легковые авто";
        client.onPageFinished(titled, page.toString());
        assertEquals(page.toString(), settings.getGeoName());
        assertEquals(title[0], settings.getGeoUrl());

        assertEquals(page + " " + title[0], shared(dir, R.id.menu_share_fragment));
    }

    @Test
    public void userBaseSearchAndShare() {
        UserBaseViewActivity user = open(UserBaseViewActivity.class, "https://board.example/user/ivanov?page=2&query=old");
        Uri page = search(user, "sedan");
        assertEquals("sedan", page.getQueryParameter("query"));
        assertNull(page.getQueryParameter("page"));
        assertTrue(shared(user, R.id.action_share).startsWith(page.toString()));
    }
}
