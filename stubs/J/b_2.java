// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient under its obfuscated
// name; q() = getSignInIntent. The Intent names the sign-in action, which nothing real handles.
package J;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class b_2 {

    public final Context context;
    public final GoogleSignInOptions options;

    public b_2(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent q() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.uri);
        }
        return new Intent(a_2.ACTION_SIGN_IN)
                .setPackage(context.getPackageName())
                .putExtra(a_2.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putStringArrayListExtra("scopes", scopes);
    }
}
