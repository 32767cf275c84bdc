// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    /**
     * Holds only the server auth code.
     */
    public final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
