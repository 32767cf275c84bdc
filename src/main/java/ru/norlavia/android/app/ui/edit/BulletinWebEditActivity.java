/*
 * A web screen for editing one bulletin. createIntent builds the edit page URL from the bulletin
 * sid and also stores the sid as an extra. shouldOverrideUrlLoading compares each navigated path
 * against that stored sid. On create the activity builds a WebPermissionRequester on the content
 * view and asks for permissions if they are not yet granted. Permission results go to that
 * requester before the base activity handles them, and each resume reports a screen view.
 */
package ru.norlavia.android.app.ui.edit;

import permission.PermissionRequester;
import permission.WebPermissionRequester;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;
import java.util.regex.Matcher;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

import urls.UrlPatterns;

public class BulletinWebEditActivity extends OnePageWebViewActivity {
	public PermissionRequester permissionHelper;

	public static Intent createIntent(Context context, int bulletinSid, String referer) {
		return WebViewActivity.fillIntent(new Intent(context, BulletinWebEditActivity.class),
				String.format(Locale.ENGLISH, "https://classifieds.example/bulletin/%d/edit", bulletinSid), referer)
				.putExtra("ru.drom.baza.android.app.extra.BULLETIN_SID", bulletinSid);
	}

	@Override
	public int getLayoutId() {
		return R.string.ga_screen_bulletin_edit;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String urlPath = Uri.parse(url).getEncodedPath();
		// The pattern is searched for anywhere in the encoded path, without the query string, so
		// the match does not have to cover the whole path.
		Matcher editUrlMatcher = StringUtils.matcher(UrlPatterns.BULLETIN_EDIT, urlPath);

		if (editUrlMatcher.find()) {
			// A missing first group is read as sid 0. For example, if the group captures 42 and
			// the extra holds 42, the navigation stays in this WebView.
			int targetBulletinSid = Integer.parseInt(SysUtils.defaultIfNull(editUrlMatcher.group(1), "0"));
			int currentBulletinSid = getIntent().getIntExtra("ru.drom.baza.android.app.extra.BULLETIN_SID", 0);

			// This bulletin's own edit page stays in this WebView. Edit pages of other
			// bulletins go to default handling. Both sids default to 0.
			if (targetBulletinSid == currentBulletinSid)
				return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionHelper = new WebPermissionRequester(this, getContentView());
		if (!permissionHelper.isGranted()) permissionHelper.request();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the request code is passed on; the permission names and grant results are passed as
		// null.
		if (permissionHelper != null) permissionHelper.onRequestResult(requestCode, null, null);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		analytics.trackScreen(R.string.screen_opened_bulletin_add, this);
	}
}
