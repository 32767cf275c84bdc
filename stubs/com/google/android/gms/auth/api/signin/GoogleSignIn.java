// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In). The sign-in
// service is not rebuilt: its result Intent carries the server auth code in EXTRA_SERVER_AUTH_CODE.
// ACTION_SIGN_IN and the EXTRA_ names are the stand-in's own.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * A successful task with the account when the result holds a code; a failed one otherwise
     * (sign-in cancelled or refused).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // A missing code fails with IllegalStateException here; the library fails with an
        // ApiException carrying a status code.
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (code == null) {
            return Tasks.forException(new IllegalStateException("Sign-in gave no account"));
        }
        return Tasks.forResult(new GoogleSignInAccount(code));
    }
}
