// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Sign-In).
package gresult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthResult {

    public final GoogleSignInAccount account;

    public GoogleAuthResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccessful() {
        return account != null;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }
}
