// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn under its obfuscated name:
// a() = getClient, c() = getSignedInAccountFromIntent. The sign-in service is not rebuilt: its
// result Intent carries the server auth code in EXTRA_SERVER_AUTH_CODE.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import J.b_2;
import k0.j_2;

public class a_2 {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    public static b_2 a(Activity activity, GoogleSignInOptions options) {
        return new b_2(activity, options);
    }

    /**
     * A successful task with the account when the result holds a code; a failed one otherwise
     * (sign-in cancelled or refused).
     */
    public static j_2 c(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (code == null) {
            return new j_2(null, new IllegalStateException("Sign-in gave no account"));
        }
        return new j_2(new GoogleSignInAccount(code), null);
    }
}
