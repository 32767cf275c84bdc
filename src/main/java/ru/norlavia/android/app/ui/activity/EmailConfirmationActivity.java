/*
 * Web screen for a URL passed in the intent, whose navigation hook returns true for every URL
 * without inspecting it.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class EmailConfirmationActivity extends WebViewActivity {
    public static Intent createIntent(Context context, String url, String referer) {
        return fillIntent(new Intent(context, EmailConfirmationActivity.class), url, referer);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
