/*
 * Receives VIEW intents and forwards them to in-app screens, and then finishes, because
 * dispatchIntent returns true on every path. Web links on the site host or its subdomains are
 * tracked and opened as internal URLs. Links with the android-app scheme, the package name as host
 * and a path starting with "/http" are rebuilt into an https URL first. Any other action, missing
 * data or other shape is logged and opens the home screen.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import app.component.AppComponent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.SysUtils;

import urls.UrlFactory;

import events.EventTracker;

public class IntentDispatchActivity extends AppCompatActivity {
    public static final String TAG = IntentDispatchActivity.class.getSimpleName();
    public final AppComponent component;
    public final UrlFactory urlFactory;
    public final EventTracker analytics;

    {
        // Dependencies come from the application singleton when the instance is constructed,
        // before onCreate.
        component = App.getInstance().getComponent();
        urlFactory = component.urlFactory();
        analytics = component.getEventTracker();
    }

    public static Intent createIntent(Context context, Uri data) {
        return new Intent(context, IntentDispatchActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dispatchIntent(getIntent())) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (dispatchIntent(intent)) {
            finish();
        }
    }

    public final boolean dispatchIntent(Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null) {
            SysUtils.logError(TAG, "Unknown intent action " + intent.getAction() + " data " + intent.getDataString(), null);
            openFallback();
            return true;
        }

        String scheme = data.getScheme();
        // Lowercased with the English locale so host matching does not depend on the device
        // language, and a missing host becomes "".
        String host = SysUtils.defaultIfNull(data.getHost(), "").toLowerCase(Locale.ENGLISH);

        if (("autosite.example".equals(host) || host.endsWith(".autosite.example"))
            && ("http".equals(scheme) || "https".equals(scheme))
        ) {
            String url = data.toString();
            analytics.trackEvent(R.string.analytics_category_url_scheme, url, 1L);
            if (DeepLinks.isInternalUrl(this, url, null)) {
                DeepLinks.start(this, urlFactory.forUrl(url, null));
            }
        } else if ("android-app".equals(scheme)
            && getPackageName().replace(".debug", "").equals(data.getHost())
            && data.getPath() != null
            && data.getPath().startsWith("/http")
        ) {
            analytics.trackEvent(R.string.analytics_category_url_scheme, data.toString(), 1L);
            String url = "https://" + SysUtils.defaultIfNull(data.getEncodedPath(), "").replaceAll("^/https?/", "")
                + (StringUtils.isEmpty(data.getEncodedQuery()) ? "" : "?" + data.getEncodedQuery());
            if (DeepLinks.isInternalUrl(this, url, null)) {
                DeepLinks.start(this, urlFactory.forUrl(url, null));
            }
        } else {
            SysUtils.logError(TAG, "Unknown intent data " + intent.getDataString(), null);
            openFallback();
        }
        return true;
    }

    public final void openFallback() {
        DeepLinks.start(this, urlFactory.forHome());
    }
}
