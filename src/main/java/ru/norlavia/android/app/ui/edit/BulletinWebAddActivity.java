package ru.norlavia.android.app.ui.edit;

import permission.PermissionRequester;
import permission.WebPermissionRequester;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.util.DeepLinks;

public class BulletinWebAddActivity extends OnePageWebViewActivity {
	public PermissionRequester permissionHelper;

	public static Intent createIntent(Context context, String url, String title, String referer) {
		return WebViewActivity.fillIntent(new Intent(context, BulletinWebAddActivity.class), url, referer)
				// Stored under the same key that getTitleExtra reads, so the two must stay in sync.
				.putExtra("ru.drom.baza.android.app.extra.TITLE", title);
	}

	@Override
	public int getLayoutId() {
		return R.string.ga_screen_bulletin_add;
	}

	private String getTitleExtra() {
		return getIntent().getStringExtra("ru.drom.baza.android.app.extra.TITLE");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true keeps adding and service-configure pages in this WebView.
		// The match is a substring anywhere in the URL, query included.
		if (url.contains("/adding") || url.contains("/bulletin/service-configure"))
			return true;

		// Other paths may open a native screen through a deep link; that screen shows the page, so
		// this WebView does not load it. Only unmatched paths fall through to default handling.
		if (DeepLinks.tryOpen(this, Uri.parse(url).getEncodedPath()))
			return false;

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view) {
		super.onPageFinished(view);
		// Puts the intent's title back on the toolbar after every finished page load.
		setScreenTitle(getTitleExtra());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenTitle(getTitleExtra());
		setNavigationMode(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
		// Created after super.onCreate, because the requester needs the content view.
		permissionHelper = new WebPermissionRequester(this, getContentView());
		if (!permissionHelper.isGranted()) permissionHelper.request();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionHelper != null) permissionHelper.onRequestResult(requestCode, null, null);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		analytics.trackScreen(R.string.screen_opened_bulletin_add, this);
	}
}
