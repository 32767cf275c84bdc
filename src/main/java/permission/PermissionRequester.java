/*
 * Wraps one activity and a fixed set of permissions: isGranted checks them all, request asks for
 * them under this instance's code, and onRequestResult, fed from the activity's permission
 * callback, runs the matching action only for that code.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.norlavia.android.app.util.RequestCodes;

/**
 * Runtime permissions a screen asks for under its own request code; the activity hands its
 * permission results to onRequestResult.
 */
public class PermissionRequester {
    public final Activity activity;
    public final String[] permissions;
    /**
     * Each instance takes its own code when constructed, and onRequestResult ignores results that
     * carry any other code.
     */
    public final int requestCode = RequestCodes.next();

    public PermissionRequester(Activity activity, String... permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Every permission must be granted; an empty set counts as granted.
     */
    public boolean isGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void request() {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Runs onGranted or onDenied (either may be null) when the result is for this request. */
    public void onRequestResult(int requestCode, Runnable onGranted, Runnable onDenied) {
        if (requestCode != this.requestCode) return;
        // The current grant state is checked again instead of reading the result arrays, so with
        // several permissions onGranted runs only when all of them are held.
        Runnable action = isGranted() ? onGranted : onDenied;
        if (action != null) action.run();
    }
}
