/*
 * Web screen for editing personal data that keeps sign-in, email confirmation, edit pages and a
 * fixed set of external sign-in hosts inside the page. A Google OAuth URL is intercepted and
 * replaced by native Google Sign-In. A successful result loads a verify URL carrying the server
 * auth code, and any other outcome shows an error and reloads the start URL.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.List;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.RequestCodes;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class PersonalEditActivity extends OnePageWebViewActivity {
    /**
     * Each entry starts with a dot, and matching prefixes the host with a dot: for an entry
     * ".site.ru", host "m.site.ru" becomes ".m.site.ru" and matches, while "mysite.ru" becomes
     * ".mysite.ru" and does not.
     */
    public static final List<String> allowedDomains = SysUtils.listOf(new String[]{
        ".vk.com",
        ".ok.ru",
        ".odnoklassniki.ru",
        ".facebook.com",
        ".yandex.ru",
        ".mail.ru",
        ".google.com",
        ".twitter.com"
    });
    /**
     * Taken once when the class is initialized and compared in onActivityResult.
     */
    public static final int signInRequestCode = RequestCodes.next();
    public GoogleApiClient signInClient;

    public static Intent createIntent(Context context, String url, String referer) {
        return fillIntent(new Intent(context, PersonalEditActivity.class), url, referer);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Path checks return true for sign-in and email-confirmation pages, the same value
        // returned for the allowed hosts and edit pages. Everything else goes to the base class.
        String path = uri.getPath();
        // allow sign in pages and the email confirmation page
        if (path != null && path.startsWith("/sign/fauth")) {
            return true;
        }
        if (path != null && path.startsWith("/personal/email_confirmation_request")) {
            return true;
        }
        if (url.contains("https://accounts.google.com/o/oauth2/")) {
            // The client_id query parameter of the OAuth URL becomes the client for which a server
            // auth code is requested.
            startGoogleSignIn(Uri.parse(url).getQueryParameter("client_id"));
            return false;
        }
        // A URL without a host gives ".null", which matches no entry.
        String host = "." + uri.getHost();
        for (String domain: allowedDomains) {
            if (host.endsWith(domain)) {
                return true;
            }
        }
        if (path != null && path.startsWith("/personal/edit")) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with a non-empty server auth code and a present web fragment
        // loads the verify URL and returns early. Every other case falls through to the toast and
        // the reload of the start URL.
        if (signInRequestCode == requestCode) {
            GoogleSignInResult result = (data != null) ?
                Auth.GoogleSignInApi.getSignInResultFromIntent(data) : null;
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null && !StringUtils.isEmpty(account.getServerAuthCode())) {
                    EmbeddedWebFragment fragment = getWebFragment();
                    if (fragment != null) {
                        fragment.loadUrl(
                            "https://my.autosite.example/fauth/verify?state=10094500&code=" + account.getServerAuthCode(),
                            null
                        );
                        return;
                    }
                }
            }
            showToast(R.string.social_sign_in_error);
            EmbeddedWebFragment fragment = getWebFragment();
            if (fragment != null) {
                fragment.loadUrl(getUrlExtra(), null);
            }
        }
    }

    private void startGoogleSignIn(String clientId) {
        // The client is built once and reused. enableAutoManage ties its connection to this
        // activity's lifecycle, and connection failures show a toast.
        if (signInClient == null) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(clientId)
                .requestScopes(new Scope("email"), new Scope("https://www.googleapis.com/auth/plus.me"))
                .build();
            signInClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionResult -> showToast(R.string.error_google_api_connection))
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(signInClient), signInRequestCode);
    }
}
