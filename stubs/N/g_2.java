// Stand-in for Play-services availability (GoogleApiAvailability) under its obfuscated name:
// q() = getInstance, i() = isGooglePlayServicesAvailable, m() = isUserResolvableError,
// n() = getErrorDialog. The stand-in services are always present.
package N;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class g_2 {

    public static final g_2 instance = new g_2();

    public static g_2 q() {
        return instance;
    }

    /**
     * 0: available.
     */
    public int i(Context context) {
        return 0;
    }

    /**
     * Nothing can be installed or updated here, so no error is resolvable.
     */
    public boolean m(int code) {
        return false;
    }

    public Dialog n(Activity activity, int code, int requestCode) {
        return null;
    }
}
