// Stand-in for Google Sign-In's Auth.GOOGLE_SIGN_IN_API and Auth.GoogleSignInApi (old client API).
package gauth;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.api.GoogleApiClient;

import gresult.GoogleAuthResult;
import J.b_2;
import k0.j_2;

public class GoogleAuth {

    public static final Object SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final GoogleAuth SIGN_IN = new GoogleAuth();

    public Intent signInIntent(GoogleApiClient client) {
        return new b_2(client.context, client.options).q();
    }

    public GoogleAuthResult resultFromIntent(Intent data) {
        j_2 task = a_2.c(data);
        return new GoogleAuthResult(task.n() ? (GoogleSignInAccount) task.j() : null);
    }
}
