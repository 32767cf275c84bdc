/*
 * A web screen opened at a URL supplied by the caller, with a referer, using the base one-page
 * WebView activity's default navigation. On create it builds a WebPermissionRequester on the
 * content view and requests permissions when they are not yet granted. Permission results go to
 * that requester, with only the request code, before the base activity sees them. Each resume
 * reports a screen view to analytics.
 */
package ru.norlavia.android.app.ui.edit;

import permission.PermissionRequester;
import permission.WebPermissionRequester;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;

public class ResumeWebPrepareActivity extends OnePageWebViewActivity {
	public PermissionRequester permissionHelper;

	public static Intent createIntent(Context context, String url, String referer) {
		return WebViewActivity.fillIntent(new Intent(context, ResumeWebPrepareActivity.class), url, referer);
	}

	@Override
	public int getLayoutId() {
		return R.string.ga_screen_resume_prepare;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionHelper = new WebPermissionRequester(this, getContentView());
		if (!permissionHelper.isGranted()) permissionHelper.request();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The null check covers a result arriving while the requester is still unset, that is,
		// before onCreate has created it.
		if (permissionHelper != null) permissionHelper.onRequestResult(requestCode, null, null);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		analytics.trackScreen(R.string.screen_opened_bulletin_add, this);
	}
}
