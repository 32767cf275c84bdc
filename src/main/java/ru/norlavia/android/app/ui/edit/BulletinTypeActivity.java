/*
 * A screen that hosts BulletinTypeFragment in the default layout, shows a title with a logo, and
 * reports a screen view to analytics on every resume.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

public class BulletinTypeActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, BulletinTypeActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(DEFAULT_LAYOUT);
		// After recreation the fragment manager restores the earlier fragment, and this check
		// keeps a second copy from being added.
		if (findFragment(R.id.main_content) == null)
			addFragment(R.id.main_content, new BulletinTypeFragment());
		setNavigationMode(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
	}

	@Override
	public void onResume() {
		super.onResume();
		analytics.trackScreen(R.string.screen_opened_bulletin_add, this);
	}
}
