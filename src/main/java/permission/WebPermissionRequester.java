/*
 * Narrows PermissionRequester to the single storage permission and overrides request to show the
 * rationale Snackbar first when Android says one is due.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import ru.norlavia.android.app.R;

/**
 * Storage access a web form's file chooser needs. When the user refused before, a Snackbar on the
 * view explains it first and asks again from its action.
 */
public class WebPermissionRequester extends PermissionRequester {
    public final View view;

    public WebPermissionRequester(Activity activity, View view) {
        super(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        this.view = view;
    }

    @Override
    public void request() {
        // Only the one permission given to the constructor is checked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // The action calls the base request directly, so tapping it asks the system without
            // checking for a rationale again; dismissing the Snackbar asks nothing.
            Snackbar.make(view, R.string.permission_files_rationale, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_allow, v -> super.request())
                    .show();
        } else {
            super.request();
        }
    }
}
