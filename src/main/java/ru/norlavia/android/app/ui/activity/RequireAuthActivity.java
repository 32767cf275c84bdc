/*
 * Base for screens that need a signed-in user. A result for request code 1 that is RESULT_OK with
 * the user signed in calls onAuthGranted, and authGranted keeps it from running twice. Any other
 * result for that code shows an error and calls onAuthDenied, which closes the screen unless
 * overridden.
 */
package ru.norlavia.android.app.ui.activity;

import helpers.UiUtils;

import android.content.Intent;

import auth.AuthState;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

public abstract class RequireAuthActivity extends BaseActivity {

    public final AuthState authState = services.getAuthState();

    public boolean authGranted = false;

    public abstract void onAuthGranted();

    public void onAuthDenied() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && authState.isSignedIn()) {
                if (!authGranted) {
                    authGranted = true;
                    onAuthGranted();
                }
            } else {
                UiUtils.showToast(R.string.social_sign_in_error, this);
                onAuthDenied();
            }
        }
    }
}
