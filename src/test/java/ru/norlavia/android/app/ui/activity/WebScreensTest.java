/*
 * Drives each web-backed screen in Robolectric. Every screen is built from the intent the
 * component's URL factory makes for its URL. The helpers then stand in for the WebView engine:
 * they call the screen's installed WebViewClient, post messages through the fragment's JS
 * interface, and click menu items. route and shared clear the started-activity queue before they
 * act, so each call reports only what its own link or click started. The tests cover the sign-in
 * result and session storage, toolbar state driven by page messages, search and last-search
 * memory, and which links each screen keeps or hands to another screen.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import auth.AuthState;
import location.GeoSettings;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.ui.edit.ResumeWebPrepareActivity;
import ru.norlavia.android.app.util.DeepLinks;

/** The web screens, each started with the intent the app's router makes for its URL. */
public class WebScreensTest extends AppTestBase {

    <T extends WebViewActivity> T open(Class<T> type, String url) {
        // The second argument is the site base that forUrl works against. setup() runs the
        // lifecycle through resume, so the fragment's WebView exists and the first load has been
        // issued before the screen is returned.
        Intent intent = app().getComponent().urlFactory().forUrl(url, "https://board.example/");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView web(WebViewActivity activity) {
        // Reads the fragment's webView field on every call. If a test replaces that field, every
        // helper below then works on the replacement.
        return activity.getWebFragment().webView;
    }

    static WebViewClient client(WebViewActivity activity) {
        // The shadow WebView runs no engine, so calling this client by hand is how page loads and
        // link clicks reach the screen.
        return shadowOf(web(activity)).getWebViewClient();
    }

    static <T extends WebViewActivity> T loaded(T activity) {
        // The shadow never finishes a page by itself. Calling onPageFinished with the URL last
        // loaded puts the screen in the state it has after a real load.
        client(activity).onPageFinished(web(activity), web(activity).getUrl());
        return activity;
    }

    /** Follows a link as the page would: true = the WebView loads it. */
    static boolean follow(WebViewActivity activity, String url) {
        // shouldOverrideUrlLoading returns true when the screen takes the link itself. The result
        // is negated so that true means the WebView goes on to load the link.
        return !client(activity).shouldOverrideUrlLoading(web(activity), url);
    }

    /** "load" or "stop" for the link, then what the screen started. */
    static String route(WebViewActivity activity, String url) {
        // Clearing first drops intents started by setup or by earlier calls, so any class reported
        // below was started by this link.
        shadowOf(activity).clearNextStartedActivities();
        String result = follow(activity, url) ? "load" : "stop";
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Everything up to the last dot is cut off, leaving the simple class name; a stopped
        // bulletin link gives "stop BulletinViewActivity". An intent without a component is
        // reported by its action instead.
        return next == null ? result : result + " " + (next.getComponent() != null
                ? next.getComponent().getClassName().replaceAll(".*\\.", "") : next.getAction());
    }

    /** A page script's reply or a page event, through the fragment's JS interface. */
    static void js(WebViewActivity activity, String value, String name) {
        ((EmbeddedWebFragment.JsInterface) shadowOf(web(activity)).getJavascriptInterface(EmbeddedWebFragment.JS_INTERFACE))
                .postMessage(value, name);
        // Idling the main looper runs whatever the message posted there, so the caller's checks on
        // the toolbar see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shared(WebViewActivity activity, int itemId) {
        shadowOf(activity).clearNextStartedActivities();
        // The click must be handled and must start a chooser; the shared text is read from the
        // intent wrapped inside that chooser.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Submits the query in the toolbar's SearchView; answers the page loaded then. */
    static Uri search(WebViewActivity activity, String query) {
        // Expanding the action view first makes the SearchView available. setQuery with submit set
        // to true then fires the screen's query listener.
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // The search shows up only as the shadow's last loaded URL. It is parsed so tests can
        // check single query parameters.
        return Uri.parse(shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void authStoresSessionAndLoadsUser() throws Exception {
        // Both cookies are set on the personal URL before the sign-in screen is sent there, so the
        // screen finds them when it sees that URL.
        String personal = "https://my.classifieds.example/personal";
        AuthActivity auth = open(AuthActivity.class, "https://my.classifieds.example/sign?return=%2Fpersonal%2Fsold");
        CookieManager.getInstance().setCookie(personal, "boobs=auth-ivanov-501");
        CookieManager.getInstance().setCookie(personal, "ring=ring-ivanov");
        follow(auth, personal);
        // The screen finishes only after background work. The loop sleeps 50 ms and idles the main
        // looper up to 100 times, about five seconds in all.
        for (int i = 0; i < 100 && !auth.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The return parameter %2Fpersonal%2Fsold decodes to /personal/sold. The result therefore
        // carries the personal URL with /sold added.
        assertEquals(personal + "/sold", shadowOf(auth).getResultIntent().getStringExtra(DeepLinks.PREFIX + ".extra.URL"));
        AuthState state = app().getComponent().getAuthState();
        assertEquals("auth-ivanov-501", state.getUserInfo().auth);
        assertEquals(Long.valueOf(501), state.getUserId());
        // Logging out clears the stored state, so the failure case below starts signed out and can
        // check that nothing new is stored.
        state.logout();

        // Without the auth cookie: cancelled with the failure message, nothing stored.
        CookieManager.getInstance().removeAllCookies(null);
        // All cookies were removed just above, so this screen sees only the second cookie and
        // never the auth cookie.
        AuthActivity failed = open(AuthActivity.class, "https://my.classifieds.example/sign");
        CookieManager.getInstance().setCookie(personal, "ring=ring-ivanov");
        follow(failed, personal);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        // Besides the cancelled result, the failure is shown to the user as the sign-in-failed
        // toast.
        assertEquals(context.getString(R.string.message_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNull(state.getUserInfo());
    }

    @Test
    public void authGoogleSignInLoadsVerifyWithCode() {
        AuthActivity auth = open(AuthActivity.class, "https://my.classifieds.example/sign");
        // The Google OAuth link is not loaded. The screen starts an activity for its result
        // instead.
        follow(auth, "https://accounts.google.com/o/oauth2/auth?client_id=client-7");
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        // The answer carries the server auth code. The screen is expected to load the verify page
        // with that code added as the code parameter.
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-42"));
        assertEquals("https://my.classifieds.example/fauth/verify?state=10094500&code=code-42",
                shadowOf(web(auth)).getLastLoadedUrl());
    }

    @Test
    public void bulletinBookmarkShareAndLinks() {
        String url = "https://board.example/bulletin/123";
        BulletinViewActivity bulletin = loaded(open(BulletinViewActivity.class, url));
        Menu menu = bulletin.toolbar.getMenu();
        // Right after loading, before any page message arrives, the add-bookmark item stays
        // hidden.
        assertFalse(menu.findItem(R.id.action_bookmark).isVisible());
        // The page's bookmark link tells the state; a page event or a click on the link flips it.
        js(bulletin, "https://board.example/bookmark/add/123", "");
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_bookmark).isVisible());
        js(bulletin, "web-view:bookmark:added", "");
        assertFalse(menu.findItem(R.id.action_bookmark).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_bookmark).isVisible());
        // The remove click goes through the page. The page answers under the name jsBookmark, and
        // after that answer the add item shows again.
        assertTrue(shadowOf(bulletin).clickMenuItem(R.id.action_remove_bookmark));
        js(bulletin, "https://board.example/bookmark/remove/123", "jsBookmark");
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());

        // Only the start of the shared text is checked: it must begin with the bulletin URL.
        assertTrue(shared(bulletin, R.id.action_share).startsWith(url));
        // Service links and the bulletin itself stay; another bulletin opens its own screen.
        assertEquals("load", route(bulletin, "https://board.example/bookmark/add/123"));
        assertEquals("load", route(bulletin, url + "/petition"));
        // A bulletin with a different id starts a new bulletin screen, and this screen stays open.
        assertEquals("stop BulletinViewActivity", route(bulletin, "https://board.example/bulletin/456"));
        assertFalse(bulletin.isFinishing());
    }

    @Test
    public void dialogMetaGoesToToolbar() {
        DialogViewActivity dialog = loaded(open(DialogViewActivity.class, "https://board.example/personal/messaging/d77"));
        Menu menu = dialog.toolbar.getMenu();
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        // An empty title that follows a non-empty one leaves the first title in place, as the
        // title check below shows.
        js(dialog, "Ivan", "mapp:title");
        js(dialog, "", "mapp:title");
        js(dialog, "Car for sale", "mapp:subtitle");
        // A title link makes the profile item visible and gives the toolbar a target for clicks.
        js(dialog, "https://board.example/user/ivan", "mapp:title-link");
        assertEquals("Ivan", dialog.getSupportActionBar().getTitle().toString());
        assertEquals("Car for sale", dialog.getSupportActionBar().getSubtitle().toString());
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
        dialog.toolbar.performClick();
        assertEquals(UserBaseViewActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dirSearchHistoryAndShare() {
        DirViewActivity dir = open(DirViewActivity.class, "https://board.example/cars/?query=old&page=3&city=1");
        // The search replaces query and drops page, so results start at the first page. Other
        // parameters such as city=1 are kept.
        Uri page = search(dir, "red car");
        assertEquals("red car", page.getQueryParameter("query"));
        assertNull(page.getQueryParameter("page"));
        assertEquals("1", page.getQueryParameter("city"));

        // The shadow WebView names a page by its URL: this one has a title of its own.
        String[] title = {"Ошибка 404"};
        // The one-element array lets this anonymous subclass return a title that the test changes
        // between the two onPageFinished calls.
        ru.norlavia.android.app.ui.common.view.webview.WebView titled = new ru.norlavia.android.app.ui.common.view.webview.WebView(dir) {
            @Override
            public String getTitle() {
                return title[0];
            }
        };
        titled.loadUrl(page.toString());
        // The client is fetched before the fragment's field is replaced, because client() reads
        // the shadow of whatever WebView the field holds.
        WebViewClient client = client(dir);
        dir.getWebFragment().webView = titled;
        GeoSettings settings = app().getComponent().getPreferencesManager();
        // With the first title nothing is saved as the last search. After the title changes, the
        // same URL is saved together with the new title.
        client.onPageFinished(titled, page.toString());
        assertNull(settings.getLastSearchUrl());
        title[0] = "Легковые авто";
        client.onPageFinished(titled, page.toString());
        assertEquals(page.toString(), settings.getLastSearchUrl());
        assertEquals(title[0], settings.getLastSearchTitle());
        // The directory shares through the fragment's menu item, and the text is the URL and the
        // title joined by a space.
        assertEquals(page + " " + title[0], shared(dir, R.id.menu_share_fragment));

        UserBaseViewActivity user = open(UserBaseViewActivity.class, "https://board.example/user/ivanov?page=2&query=old");
        // The user screen's search also replaces query and drops page=2, and its share text begins
        // with the new URL.
        page = search(user, "sedan");
        assertEquals("sedan", page.getQueryParameter("query"));
        assertNull(page.getQueryParameter("page"));
        assertTrue(shared(user, R.id.action_share).startsWith(page.toString()));
    }

    @Test
    public void screensKeepOnlyTheirOwnUrls() {
        PersonalEditActivity personal = loaded(open(PersonalEditActivity.class, "https://board.example/personal/edit"));
        // The VK authorization host loads in place. A host that merely ends in the same letters is
        // stopped, so a plain suffix match is not enough.
        assertEquals("load", route(personal, "https://oauth.vk.com/authorize?client_id=1"));
        assertEquals("stop", route(personal, "https://notvk.com/authorize"));
        // Google sign-in is started by its action, with no component, and the link itself is not
        // loaded.
        assertEquals("stop com.google.android.gms.auth.GOOGLE_SIGN_IN",
                route(personal, "https://accounts.google.com/o/oauth2/auth?client_id=c1"));
        assertEquals("stop BulletinViewActivity", route(personal, "https://board.example/bulletin/5"));

        EmailConfirmationActivity email = open(EmailConfirmationActivity.class,
                "https://board.example/personal/email_confirmation?code=9");
        // The email confirmation screen loads any link, even one on another host.
        assertEquals("load", route(email, "https://other.example/anything"));

        VerifyCaptchaActivity verify = loaded(open(VerifyCaptchaActivity.class, "https://board.example/verify?back=%2F"));
        // The captcha screen loads its own next step. A link to another host is stopped and closes
        // the screen.
        assertEquals("load", route(verify, "https://board.example/verify?step=2"));
        assertEquals("stop", route(verify, "https://other.example/"));
        assertTrue(verify.isFinishing());

        // A link with a native screen opens that screen only; the add form stays in place.
        BulletinWebAddActivity add = open(BulletinWebAddActivity.class, "https://board.example/adding?type=car");
        // Unlike a numeric bulletin path, the service-configure path loads inside the form.
        assertEquals("load", route(add, "https://board.example/bulletin/service-configure?id=5"));
        assertEquals("stop BulletinViewActivity", route(add, "https://board.example/bulletin/5"));
        assertEquals("stop DirViewActivity", route(add, "https://board.example/cars/"));

        BulletinWebEditActivity edit = open(BulletinWebEditActivity.class, "https://board.example/bulletin/42/edit");
        // Further steps of the same bulletin's edit page load even on another host. Editing a
        // different bulletin starts a new edit screen.
        assertEquals("load", route(edit, "https://classifieds.example/bulletin/42/edit?step=photos"));
        assertEquals("stop BulletinWebEditActivity", route(edit, "https://classifieds.example/bulletin/43/edit"));

        String start = "https://board.example/resume/prepare";
        // The resume screen is built from its own createIntent rather than from the factory's
        // intent.
        ResumeWebPrepareActivity resume = Robolectric.buildActivity(ResumeWebPrepareActivity.class,
                ResumeWebPrepareActivity.createIntent(context, start, null)).setup().get();
        assertEquals("load", route(resume, start));
        // Only the exact start URL stays. The same page with a step parameter goes to a directory
        // screen.
        assertEquals("stop DirViewActivity", route(resume, start + "?step=2"));
    }
}
