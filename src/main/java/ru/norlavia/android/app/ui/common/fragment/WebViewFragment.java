/*
 * Hosts one WebView that the fragment builds in code instead of inflating, and passes pause,
 * resume and teardown on to it. The created flag is true only between onCreateView and
 * onDestroyView, so callers get the view through activeWebView only while it is attached.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.view.webview.WebView;

public class WebViewFragment extends BaseFragment {

    public WebView webView;
    public boolean created;

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public final void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();

            webView.clearFormData();

            webView.clearAnimation();
            webView.clearDisappearingChildren();
            webView.destroyDrawingCache();

            webView.removeAllViews();
            webView.destroy();

            webView = null;
        }
    }

    /**
     * Returns null before the view is created, after onDestroyView, or once the WebView has been
     * released.
     */
    @Nullable
    public WebView activeWebView() {
        return (created ? webView : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Releases any WebView left from an earlier view so that two never exist at once.
        releaseWebView();
        webView = new WebView(getActivity());
        // The view is built in code, so the id has to be assigned by hand.
        webView.setId(R.id.web_view);
        created = true;
        return webView;
    }

    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before release, so activeWebView returns null from this point on.
        created = false;
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

}
