// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Sign-In).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    public final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Checks the account here, not a Status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
