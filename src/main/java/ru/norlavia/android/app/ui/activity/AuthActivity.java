/*
 * Runs a web sign-in page inside WebViewActivity and turns its outcome into an activity result.
 * When the page navigates to the personal area or to the return URL, shouldOverrideUrlLoading
 * passes the page's cookies to onAuthResult, which saves the session and starts the current-user
 * loader. onUserLoaded then stores the user's id and login and finishes with RESULT_OK, adding the
 * return URL when the intent carries one. A navigation to the Google OAuth endpoint is diverted to
 * native Google Sign-In, and onActivityResult loads the server auth code back into the page. A
 * failure at the cookie or Google step cancels the screen.
 */
package ru.norlavia.android.app.ui.activity;

import loaders.RegionLoaderCallbacks;

import results.LoaderResult;

import permissions.PushPermissionRequester;

import screens.LoadingState;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import auth.AuthState;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.RequestCodes;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;
import data.UserInfo;

public class AuthActivity
    extends WebViewActivity
{

  public static final String TAG = AuthActivity.class.getSimpleName();
  /**
   * Default start page: the sign-in path with a return query of /personal, the same personal-area
   * path that shouldOverrideUrlLoading watches for to detect a finished login.
   */
  public static final String SIGN_IN_URL = Uri.parse("https://my.classifieds.example/sign")
      .buildUpon()
      .appendQueryParameter("return", "/personal")
      .build().toString();

  /**
   * Its own code: code 1 is this screen's own sign-in result in WebViewActivity.
   */
  public static final int GOOGLE_SIGN_IN_REQUEST = RequestCodes.next();

  /**
   * Built on the first call to startGoogleSignIn and kept for later attempts.
   */
  public GoogleSignInClient googleClient;

  public PushPermissionRequester permissionRequester;

  /**
   * Session store from the shared services; onAuthResult writes the cookie and ring into it, and
   * onUserLoaded writes the user id and login.
   */
  public final AuthState accountStore = services.getAuthState();

  /**
   * The loader comes from the user store and its result goes to onUserLoaded; reloadUserLoader
   * registers these callbacks under the loader_current_user id.
   */
  public final RegionLoaderCallbacks userInfoCallbacks = new RegionLoaderCallbacks(
      args -> services.getUserStore().createUserInfoLoader(),
      result -> onUserLoaded((LoaderResult) result));

  /**
   * A null user is turned into NotFoundException so it takes the same path as a failing get().
   * That path logs the error and shows an error state whose retry reruns reloadUserLoader, leaving
   * the activity open. On success the URL extra is added only when the intent held a non-empty
   * return URL.
   */
  private void onUserLoaded(LoaderResult result) {
    try {
      UserInfo response = (UserInfo) result.get();

      if (response == null) {
        throw new NotFoundException("User not loaded");
      }

      accountStore.setUserId(response.id);
      accountStore.setUserLogin(response.login);

      showToast(R.string.message_signed_in);
      analytics.track(R.string.ga_action_login);
      analytics.trackLogin("web", true, response.id, response.login);
      final String returnUrl = getIntent().getStringExtra("ru.drom.baza.android.app.extra.RETURN");
      if (!StringUtils.isEmpty(returnUrl)) {
        setResult(RESULT_OK, new Intent().putExtra("ru.drom.baza.android.app.extra.URL", returnUrl));
      } else {
        setResult(RESULT_OK);
      }
      finish();

    } catch (Exception error) {
      SysUtils.logError(TAG, "Unable to get user info", error);
      LoadingState.showError(this, error, true, v -> reloadUserLoader());
    }
  }

  @Override
  public int getLayoutId() {
    return R.string.ga_screen_auth;
  }

  /**
   * The caller's url goes into fillIntent after the start page, in the slot the other screens'
   * createIntent methods use for the referer.
   */
  public static Intent createIntent(Context context, String url) {
    return fillIntent(new Intent(context, AuthActivity.class), SIGN_IN_URL, url);
  }

  /**
   * When initUrl is already a sign-in page, its own return parameter replaces returnUrl and
   * initUrl is kept. Otherwise initUrl's query parameters, except return, are copied onto
   * SIGN_IN_URL, which keeps its /personal return. For example, a query of cat=5&return=/x yields
   * SIGN_IN_URL plus cat=5.
   */
  public static Intent createIntentWithReturn(
      Context context,
      String url,
      String returnUrl,
      String initUrl) {

    Uri parsedUrl = Uri.parse(initUrl);
    if ("/sign".equals(parsedUrl.getEncodedPath())) {
      returnUrl = parsedUrl.getQueryParameter("return");
    } else {
      final Uri.Builder signInUrl = Uri.parse(SIGN_IN_URL).buildUpon();
      for (String queryKey: parsedUrl.getQueryParameterNames()) {
        if ("return".equals(queryKey)) {
          continue;
        }
        for (String queryValue: parsedUrl.getQueryParameters(queryKey)) {
          signInUrl.appendQueryParameter(queryKey, queryValue);
        }
      }
      initUrl = signInUrl.build().toString();
    }
    if (!StringUtils.isEmpty(returnUrl) && returnUrl.startsWith("/")) {
      returnUrl = (StringUtils.isEmpty(parsedUrl.getEncodedAuthority()) ?
          "https://www.classifieds.example" : ("https://" + parsedUrl.getEncodedAuthority())) + returnUrl;
    }

    final Intent intent = fillIntent(new Intent(context, AuthActivity.class), initUrl, url);
    if (!StringUtils.isEmpty(returnUrl)) {
      intent.putExtra("ru.drom.baza.android.app.extra.RETURN", returnUrl);
    }

    return intent;
  }

  /**
   * True for http and https links, except those under the one excluded https prefix;
   * shouldOverrideUrlLoading returns true for these so the WebView does not load them.
   */
  public static boolean isExternalUrl(String url) {
    return (url.startsWith("http:") || url.startsWith("https:")) && !url.startsWith("https://t.me/");
  }

  public final void cancelAndFinish() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Both values must be non-empty. If either is missing, the attempt is tracked as a failed web
   * login and the screen is cancelled. Otherwise the session is saved and the user loader is rerun
   * to fetch the account.
   */
  public final void onAuthResult(Map<String, String> values) {
    String authCookie = values.get("boobs");
    String ring = values.get("ring");
    if (StringUtils.isEmpty(authCookie) || StringUtils.isEmpty(ring)) {
      analytics.trackLogin("web", false, null, null);

      showToast(R.string.message_sign_in_failed);
      cancelAndFinish();

    } else {
      accountStore.saveSession(authCookie, ring);

      reloadUserLoader();
    }
  }

  /**
   * An existing loader is marked changed so it loads again; otherwise it is created with
   * userInfoCallbacks and marked changed at once. Both a first attempt and a retry therefore start
   * a fresh load.
   */
  public final void reloadUserLoader() {
    LoadingState.showProgress(this);

    final Loader loader = LoaderManager.getInstance(this).getLoader(R.id.loader_current_user);
    if (loader != null) {
      loader.onContentChanged();
    } else {
      LoaderManager.getInstance(this).initLoader(R.id.loader_current_user, null, userInfoCallbacks).onContentChanged();
    }
  }

  /**
   * The client is built once and reused. GOOGLE_SIGN_IN_REQUEST must match onActivityResult.
   */
  public final void startGoogleSignIn(String serverClientId) {
    // The options ask for a server auth code for the client id taken from the page's OAuth URL;
    // onActivityResult sends that code back to the site.
    if (googleClient == null) {
      final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestServerAuthCode(serverClientId)
          .requestScopes(new Scope("email"), new Scope("https://www.googleapis.com/auth/plus.me"))
          .build();
      googleClient = GoogleSignIn.getClient(this, options);
    }
    startActivityForResult(googleClient.getSignInIntent(), GOOGLE_SIGN_IN_REQUEST);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Checks run in order. A URL for the personal area, or one containing the return URL, ends the
    // web login through onAuthResult, but only when the web fragment exists. A Google OAuth URL
    // starts native sign-in with its client_id. Other external links return true. Anything else is
    // left to WebViewActivity.
    final String returnUrl = getIntent().getStringExtra("ru.drom.baza.android.app.extra.RETURN");

    if (url.contains("classifieds.example/personal") || (returnUrl != null && url.contains(returnUrl))) {
      EmbeddedWebFragment webFragment = getWebFragment();
      if (webFragment != null) {
        onAuthResult(webFragment.getCookies(url));
        return false;
      }
    }

    if (url.contains("https://accounts.google.com/o/oauth2/")) {
      startGoogleSignIn(Uri.parse(url).getQueryParameter("client_id"));
      return false;
    }

    if (isExternalUrl(url)) {
      return true;
    }

    return super.shouldOverrideUrlLoading(webView, url);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The result counts only if every step yields a value: data, a successful task, an account, a
    // non-empty server auth code and a live web fragment. The code is then loaded into the site's
    // verify page. Any missing step shows the failure toast and cancels the screen.
    if (GOOGLE_SIGN_IN_REQUEST == requestCode) {
      boolean authOk = false;

      if (data != null) {
        final Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (result != null && result.isSuccessful()) {
          final GoogleSignInAccount account = result.getResult();
          if (account != null) {
            final String authCode = account.getServerAuthCode();

            if (!StringUtils.isEmpty(authCode)) {
              EmbeddedWebFragment webFragment = getWebFragment();
              if (webFragment != null) {
                authOk = true;
                webFragment.loadUrl(
                    "https://my.classifieds.example/fauth/verify?state=10094500&code=" + authCode,
                    null);
              }
            }
          }
        }
      }

      if (!authOk) {
        showToast(R.string.message_sign_in_failed);
        cancelAndFinish();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The requester is kept in a field so onRequestPermissionsResult can hand the answer back to
    // it.
    permissionRequester = new PushPermissionRequester(this, getPushSettings());
    permissionRequester.requestIfNeeded(host);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (permissionRequester != null) {
      permissionRequester.handleResult(requestCode, host);
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Tracked on every resume, not just the first.
    analytics.trackScreen(R.string.screen_opened_auth, this);
  }

}
