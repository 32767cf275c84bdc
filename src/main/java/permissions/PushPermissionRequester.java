/*
 * Requests the notification permission at most once per install: requestIfNeeded checks the API
 * level, the push switch, the asked flag and the grant, and then asks; the activity passes its
 * permission results to handleResult, which explains a refusal.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.RequestCodes;

/**
 * Asks once for the notification permission (API 33+) while pushes are on in the settings.
 */
public class PushPermissionRequester {
    public static final String KEY_ASKED = "push_permission_asked";

    /** The "app_pref" settings: "notifications" is the push switch. */
    public final SharedPreferences settings;
    public final int requestCode = RequestCodes.next();

    public PushPermissionRequester(Activity activity, SharedPreferences settings) {
        this.settings = settings;
    }

    public void requestIfNeeded(Activity host) {
        // Below API 33 there is no runtime grant to ask for, and a missing push switch counts as
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !settings.getBoolean("notifications", true)
                || settings.getBoolean(KEY_ASKED, false) || isGranted(host)) {
            return;
        }
        // The flag is set before asking, so the prompt is never shown again even if the result
        // never arrives or the user refuses.
        settings.edit().putBoolean(KEY_ASKED, true).apply();
        ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    /** A refusal tells the user where notifications can be turned on later. */
    public void handleResult(int requestCode, Activity host) {
        // A result under another code, or one that ends in a grant, shows nothing.
        if (requestCode == this.requestCode && !isGranted(host)) {
            Toast.makeText(host, R.string.push_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isGranted(Activity host) {
        // Below API 33 notifications need no runtime grant, so they count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(host,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
