/*
 * Checks the plain web screen through Robolectric's ShadowWebView. The tests record history
 * entries by hand, call the installed WebViewClient and click menu items, then check the pages
 * loaded, the clipboard, back navigation and the sign-in round trip. A second test covers screens
 * that close when a link leaves the site, and the one-page variant that keeps only its start URL.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.DeepLinks;

public class WebViewActivityTest extends AppTestBase {
    /**
     * The full URL that the relative start path "/bulletins/cars" resolves to; the tests compare
     * loaded URLs with it.
     */
    static final String START = "https://board.example/bulletins/cars";

    static WebView web(WebViewActivity activity) {
        return activity.getWebFragment().webView;
    }

    @Test
    public void pageNavigationMenuAndSignIn() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted here. Opening the screen from an intent that names id
        // 7 cancels it.
        notifications.notify(7, new Notification());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntentWithNotification(context, "/bulletins/cars", 7)).setup().get();
        assertNull(shadowOf(notifications).getNotification(7));

        WebView view = web(activity);
        ShadowWebView shadow = shadowOf(view);
        // The relative path passed to createIntentWithNotification is loaded as the full START
        // URL.
        assertEquals(START, shadow.getLastLoadedUrl());
        // The shadow keeps no history of its own: record the pages as a WebView would.
        shadow.pushEntryToHistory(START);
        WebViewClient client = shadow.getWebViewClient();

        // An internal link loads in place; the page then finishes loading.
        String next = "https://my.classifieds.example/personal/favorites";
        // false means the WebView loads the link itself. The test then loads it, records it in
        // history and finishes the page as the engine would.
        assertFalse(client.shouldOverrideUrlLoading(view, next));
        view.loadUrl(next);
        shadow.pushEntryToHistory(next);
        client.onPageFinished(view, next);
        // An external link is refused; a screen that showed a page stays open.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        assertFalse(activity.isFinishing());

        ShadowActivity screen = shadowOf(activity);
        assertTrue(screen.clickMenuItem(R.id.action_reload));
        // The reload item calls reload on the WebView exactly once.
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(screen.clickMenuItem(R.id.action_copy_link));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the current page's URL on the clipboard, which is the page loaded last.
        assertEquals(next, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back walks the web history before the screen closes.
        activity.onBackPressed();
        // Back returns to the first history entry instead of closing the screen.
        assertEquals(START, view.getUrl());
        assertFalse(activity.isFinishing());

        // Sign-in asked by the page: an OK result reloads the page with the session cookies.
        DeepLinks.start(activity, activity.urlFactory.forUrl("/sign", view.getUrl()));
        // Sign-in is started for a result, and receiveResult below answers that same intent.
        Intent signIn = screen.getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The session is saved before the result arrives, as the sign-in screen would save it on
        // success.
        app().getComponent().getAuthState().saveSession("key42", "ring42");
        screen.receiveResult(signIn, Activity.RESULT_OK, null);
        // The OK result reloads START and writes the auth cookie for it into CookieManager. The
        // cookie string is the message shown if the check fails.
        assertEquals(START, shadow.getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(START);
        assertTrue(cookies, cookies.contains(DeepLinks.COOKIE_AUTH + "=key42"));
    }

    @Test
    public void emptyScreenClosesOnExternalLinkAndOnePageKeepsStartUrlOnly() {
        // No page has finished on this screen, so refusing an external link also finishes it.
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(context, START, null)).setup().get();
        WebView view = web(empty);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
        assertTrue(empty.isFinishing());

        // A start URL off the site is refused before anything loads.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(context, "https://other.example/", null)).setup().get().isFinishing());

        // One-page screen: the start URL stays; a site link opens its routed screen and the empty screen closes.
        OnePageWebViewActivity page = Robolectric.buildActivity(OnePageWebViewActivity.class,
                WebViewActivity.fillIntent(new Intent(context, OnePageWebViewActivity.class), START, null)).setup().get();
        view = web(page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The one-page screen loads its own start URL. Any other site link is refused and handed
        // to its routed screen, and this screen then finishes.
        assertFalse(client.shouldOverrideUrlLoading(view, START));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://board.example/bulletin/123"));
        assertEquals(BulletinViewActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
