// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In).
// x = DEFAULT_SIGN_IN. The Builder answers under both names the code uses: e = requestServerAuthCode,
// d = requestScopes, a = build.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions x = new GoogleSignInOptions(null, Collections.<Scope>emptyList());

    public final String serverClientId;
    public final List<Scope> scopes;

    public GoogleSignInOptions(String serverClientId, List<Scope> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = Collections.unmodifiableList(scopes);
    }

    public static class Builder {
        public String serverClientId;
        public final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder e(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder d(Scope scope, Scope... more) {
            return requestScopes(scope, more);
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, scopes);
        }

        public GoogleSignInOptions a() {
            return build();
        }
    }
}
