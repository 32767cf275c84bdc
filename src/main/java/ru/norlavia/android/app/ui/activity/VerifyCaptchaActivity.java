/*
 * Keeps a verification page open in the embedded web view and closes once navigation leaves it. A
 * site URL containing "/verify" always loads here, any other URL falls back to the base
 * internal-link rule, and a URL refused by both finishes the activity, whatever its history.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import ru.norlavia.android.app.util.DeepLinks;

public class VerifyCaptchaActivity extends WebViewActivity {

    public static Intent createIntent(Context context, String url, String from) {
        return fillIntent(new Intent(context, VerifyCaptchaActivity.class), url, from);
    }

    @Override
    public boolean shouldLoadUrl(WebView view, String url) {
        if (url.contains("/verify") && DeepLinks.isSiteUri(Uri.parse(url))) {
            return true;
        }

        if (super.shouldLoadUrl(view, url)) {
            return true;
        }

        finish();
        return false;
    }
}
