/*
 * Web screen that stays on its starting page: the start URL itself returns true. For any other URL
 * that the base navigation check answers true for, it opens a new screen through DeepLinks with
 * the current page as referer, may finish if it has no history, and returns false.
 */
package ru.norlavia.android.app.ui.activity;

import android.text.TextUtils;
import android.webkit.WebView;

import ru.norlavia.android.app.util.DeepLinks;

public class OnePageWebViewActivity extends WebViewActivity {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.equals(url, getUrlExtra())) {
            return true;
        }
        if (super.shouldOverrideUrlLoading(view, url)) {
            DeepLinks.start(
                this,
                urlFactory.forUrl(url, view.getUrl())
            );
        }
        finishIfNoHistory();
        return false;
    }
}
