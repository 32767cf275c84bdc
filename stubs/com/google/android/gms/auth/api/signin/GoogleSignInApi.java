// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Sign-In through the
// old client API).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new GoogleSignInClient(client.context, client.options).getSignInIntent();
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A failed sign-in gives a null account and no Status, unlike the library.
        return new GoogleSignInResult(task.isSuccessful() ? task.getResult() : null);
    }
}
