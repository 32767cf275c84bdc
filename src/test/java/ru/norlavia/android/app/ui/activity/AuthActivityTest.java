package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.a_2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import auth.AuthState;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;

public class AuthActivityTest extends AppTestBase {

    /** The real activity, started with the intent the app's router makes for the URL. */
    public static <T extends WebViewActivity> T open(Class<T> type, String url) {
        Intent intent = App.getInstance().getComponent().urlFactory().forUrl(url, "https://board.example/");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static WebView web(WebViewActivity activity) {
        return activity.getWebFragment().getWebView();
    }

    public static WebViewClient client(WebViewActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The page shown has finished loading. */
    public static <T extends WebViewActivity> T loaded(T activity) {
        client(activity).onPageFinished(web(activity), web(activity).getUrl());
        return activity;
    }

    /** Follows a link as the page would: true = the WebView loads it. */
    public static boolean follow(WebViewActivity activity, String url) {
        return !client(activity).shouldOverrideUrlLoading(web(activity), url);
    }

    /** A page script's reply or a page event, through the fragment's JS interface. */
    public static void js(WebViewActivity activity, String value, String name) {
        ((EmbeddedWebFragment.JsInterface) shadowOf(web(activity)).getJavascriptInterface(EmbeddedWebFragment.JS_INTERFACE))
                .postMessage(value, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInStoresSessionAndLoadsUser() throws Exception {
        String personal = "https://my.classifieds.example/personal";
        AuthActivity auth = open(AuthActivity.class, "https://my.classifieds.example/sign?return=%2Fpersonal%2Fsold");
        CookieManager.getInstance().setCookie(personal, "boobs=auth-ivanov-501");
        CookieManager.getInstance().setCookie(personal, "ring=ring-ivanov");
        follow(auth, personal);
        for (int i = 0; i < 100 && !auth.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("https://my.classifieds.example/personal/sold",
                shadowOf(auth).getResultIntent().getStringExtra(DeepLinks.PREFIX + ".extra.URL"));
        AuthState state = app().getComponent().getAuthState();
        assertEquals("auth-ivanov-501", state.getUserInfo().auth);
        assertEquals(Long.valueOf(501), state.getUserId());
        state.logout();

        // Without the auth cookie: cancelled with the failure message, nothing stored.
        CookieManager.getInstance().removeAllCookies(null);
        AuthActivity failed = open(AuthActivity.class, "https://my.classifieds.example/sign");
        CookieManager.getInstance().setCookie(personal, "ring=ring-ivanov");
        follow(failed, personal);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals(context.getString(R.string.message_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNull(state.getUserInfo());
    }

    @Test
    public void googleSignInLoadsVerifyWithCode() {
        AuthActivity auth = open(AuthActivity.class, "https://my.classifieds.example/sign");
        follow(auth, "https://accounts.google.com/o/oauth2/auth?client_id=client-7");
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals("client-7", request.intent.getStringExtra(a_2.EXTRA_SERVER_CLIENT_ID));
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(a_2.EXTRA_SERVER_AUTH_CODE, "code-42"));
        assertEquals("https://my.classifieds.example/fauth/verify?state=10094500&code=code-42",
                shadowOf(web(auth)).getLastLoadedUrl());
        assertFalse(auth.isFinishing());
    }
}
