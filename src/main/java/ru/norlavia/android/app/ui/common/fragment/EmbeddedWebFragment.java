package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.component.AppComponent;

import events.EventTracker;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.ui.common.view.webview.WebView;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.RequestCodes;
import ru.norlavia.android.app.util.StringUtils;

import urls.UrlFactory;

import webmenu.WebMenu;

/**
 * One web page. Arguments: "url", "referer", "cookies" (session cookies set before the first load).
 * Page events go to the host's {@link Listener}: the parent fragment, else the activity. Without a
 * listener a link opens the screen UrlFactory routes it to, unless that is the hosting screen.
 */
public class EmbeddedWebFragment extends Fragment {
    public static final String TAG = "EmbeddedWebFragment";
    /** Name of the JS interface that carries script replies and DOM events back to onJsMessage. */
    public static final String JS_INTERFACE = "AppBridge";
    public static final int REQUEST_FILE = RequestCodes.next();

    public final App app = App.getInstance();
    public final AppComponent component = app.getComponent();
    public final EventTracker analytics = component.getEventTracker();
    public final UrlFactory intents = component.urlFactory();

    public ViewGroup contentView;
    public WebView webView;
    public ProgressBar progressBar;
    /** Last URL known to this page; survives the view. */
    public String url;
    public ValueCallback<Uri[]> fileCallback;
    public WebChromeClient.FileChooserParams fileParams;

    /**
     * The host of the page. Hooks only some screens override are default methods. A true answer
     * keeps the URL in this page; false cancels its load.
     */
    public interface Listener {
        /** Asked for the start URL (by the host, with a null view) and, through shouldOverrideUrlLoading, for links. */
        boolean shouldLoadUrl(android.webkit.WebView view, String url);

        /** Asked for each link the page navigates to. */
        default boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            return shouldLoadUrl(view, url);
        }

        void onProgressChanged(android.webkit.WebView view, int percent);

        void onPageFinished(android.webkit.WebView view);

        /** After onPageFinished: the page can take scripts and event listeners. */
        void onPageReady(android.webkit.WebView view);

        /** URL changed in history, also without a load (pushState). */
        void onPageUpdated(String url, String title);

        void onReceivedTitle(android.webkit.WebView view, String title);

        /** False = a permission request is pending; the answer comes through onPermissionGranted/Denied. */
        boolean checkPermissions();

        default void onPageStarted(android.webkit.WebView view, String url) {
        }

        default void onJsMessage(String value, String name) {
        }

        default void onMenuEvent(int menuId, WebMenu.MenuEvent event) {
        }
    }

    public EmbeddedWebFragment() {
        setArguments(new Bundle());
    }

    public static EmbeddedWebFragment newInstance(String url, Bundle cookies, String referer) {
        EmbeddedWebFragment fragment = new EmbeddedWebFragment();
        fragment.getArguments().putString("url", url);
        fragment.getArguments().putString("referer", referer);
        fragment.getArguments().putBundle("cookies", cookies);
        return fragment;
    }

    public static EmbeddedWebFragment find(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        return fragment instanceof EmbeddedWebFragment ? (EmbeddedWebFragment) fragment : null;
    }

    /** Puts a new page into the container, replacing the one there; committed at once. */
    public static void attach(FragmentManager fragmentManager, int containerId, String url, Bundle cookies, String referer) {
        fragmentManager.beginTransaction()
                .replace(containerId, newInstance(url, cookies, referer), TAG)
                .commitNowAllowingStateLoss();
    }

    public static String getPageTitle(FragmentManager fragmentManager) {
        EmbeddedWebFragment fragment = find(fragmentManager);
        return fragment != null ? fragment.getPageTitle() : null;
    }

    /** Sets each cookie of the bundle on every site host; a null or empty value removes it. */
    public static void storeCookies(Bundle cookies) {
        if (cookies == null) return;
        CookieManager cookieManager = CookieManager.getInstance();
        for (String name : cookies.keySet()) {
            String value = cookies.getString(name);
            for (String host : DeepLinks.SITE_HOSTS) {
                cookieManager.setCookie("https://" + host, StringUtils.isEmpty(value)
                        ? name + "=; domain=." + host + "; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT"
                        : name + "=" + value + "; domain=." + host + "; path=/");
            }
        }
        cookieManager.flush();
    }

    public Listener getListener() {
        if (getParentFragment() instanceof Listener) return (Listener) getParentFragment();
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        contentView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(inflater.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        contentView.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + DeepLinks.getAppUserAgent());
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());

        Bundle webState = savedInstanceState != null ? savedInstanceState.getBundle("web") : null;
        if (webState == null || webView.restoreState(webState) == null) {
            String referer = getArguments().getString("referer");
            storeCookies(getArguments().getBundle("cookies"));
            url = getUrl();
            if (url != null) {
                if (StringUtils.isEmpty(referer)) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url, Collections.singletonMap("Referer", referer));
                }
            }
        }
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            Bundle webState = new Bundle();
            webView.saveState(webState);
            outState.putBundle("web", webState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            url = getUrl();
            webView.stopLoading();
            webView.removeJavascriptInterface(JS_INTERFACE);
            webView.destroy();
            webView = null;
        }
        contentView = null;
        progressBar = null;
        super.onDestroyView();
    }

    public String getUrl() {
        String current = webView != null ? webView.getUrl() : null;
        if (current == null) current = url;
        return current != null ? current : getArguments().getString("url");
    }

    public Uri getUri() {
        String current = getUrl();
        return current != null ? Uri.parse(current) : null;
    }

    public String getPageTitle() {
        return webView != null ? webView.getTitle() : null;
    }

    public void loadUrl(String url, Bundle cookies) {
        storeCookies(cookies);
        this.url = url;
        if (webView != null) webView.loadUrl(url);
    }

    public void reload() {
        if (webView != null) webView.reload();
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    public void clearHistory() {
        if (webView != null) webView.clearHistory();
    }

    /** Loads the current URL with the given query parameters set: name, value, ...; a null value removes the parameter. */
    public void replaceQueryParams(String... nameValuePairs) {
        Uri uri = getUri();
        if (uri == null) return;
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            boolean replaced = false;
            for (int i = 0; i < nameValuePairs.length; i += 2) replaced |= name.equals(nameValuePairs[i]);
            if (replaced) continue;
            for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            if (nameValuePairs[i + 1] != null) builder.appendQueryParameter(nameValuePairs[i], nameValuePairs[i + 1]);
        }
        loadUrl(builder.build().toString(), null);
    }

    /** Runs a function body in the page; its return value comes to Listener.onJsMessage(value, replyName). */
    public void executeScript(String functionBody, String replyName) {
        if (webView == null) return;
        webView.evaluateJavascript("(function(){ var r = (function(){ " + functionBody + " })(); "
                + JS_INTERFACE + ".postMessage(r == null ? '' : String(r), " + JSONObject.quote(replyName) + "); })();", null);
    }

    /** Each time the DOM event fires, Listener.onJsMessage(jsEvent, replyName) is called. */
    public void addEventListener(String jsEvent, String replyName) {
        if (webView == null) return;
        webView.evaluateJavascript("document.addEventListener(" + JSONObject.quote(jsEvent) + ", function(){ "
                + JS_INTERFACE + ".postMessage(" + JSONObject.quote(jsEvent) + ", " + JSONObject.quote(replyName) + "); });", null);
    }

    /** Cookies the WebView holds for the URL, by name. */
    public Map<String, String> getCookies(String url) {
        Map<String, String> cookies = new HashMap<>();
        String header = CookieManager.getInstance().getCookie(url);
        if (header == null) return cookies;
        for (String cookie : header.split(";")) {
            int index = cookie.indexOf('=');
            if (index > 0) cookies.put(cookie.substring(0, index).trim(), cookie.substring(index + 1).trim());
        }
        return cookies;
    }

    /** Hides the page's loading bar at once. */
    public void showContent() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    public void onPermissionGranted() {
        if (fileParams != null) showFileChooser();
    }

    public void onPermissionDenied() {
        deliverFiles(null);
    }

    public void showFileChooser() {
        try {
            startActivityForResult(fileParams.createIntent(), REQUEST_FILE);
        } catch (RuntimeException e) {
            deliverFiles(null);
        }
    }

    public void deliverFiles(Uri[] files) {
        if (fileCallback != null) fileCallback.onReceiveValue(files);
        fileCallback = null;
        fileParams = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE) {
            deliverFiles(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public class JsInterface {
        @JavascriptInterface
        public void postMessage(String value, String name) {
            new MainHandler().post(() -> {
                Listener listener = getListener();
                if (listener != null && webView != null) listener.onJsMessage(value, name);
            });
        }
    }

    public class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            Listener listener = getListener();
            if (listener != null) return !listener.shouldOverrideUrlLoading(view, url);
            if (getActivity() == null) return true;
            // A link the hosting screen itself shows stays in this page.
            Intent intent = intents.forUrl(url, view.getUrl());
            if (DeepLinks.isSameScreen(getActivity(), intent)) return false;
            DeepLinks.start(getActivity(), intent);
            return true;
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
            EmbeddedWebFragment.this.url = url;
            Listener listener = getListener();
            if (listener != null) listener.onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            Listener listener = getListener();
            if (listener != null) {
                listener.onPageFinished(view);
                listener.onPageReady(view);
            }
        }

        @Override
        public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
            Listener listener = getListener();
            if (listener != null) listener.onPageUpdated(url, view.getTitle());
        }
    }

    public class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
            Listener listener = getListener();
            if (listener != null) listener.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(android.webkit.WebView view, String title) {
            Listener listener = getListener();
            if (listener != null) listener.onReceivedTitle(view, title);
        }

        @Override
        public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser still open gets no files, so the page can open the next one.
            deliverFiles(null);
            fileCallback = callback;
            fileParams = params;
            Listener listener = getListener();
            if (listener == null || listener.checkPermissions()) showFileChooser();
            return true;
        }
    }
}
