// Stand-in for Play-services availability (com.google.android.gms.common.GoogleApiAvailability).
// The stand-in services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    public static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Always SUCCESS here, whatever the device has.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Nothing can be installed or updated here, so no error is resolvable.
     */
    public boolean isUserResolvableError(int code) {
        return false;
    }

    /**
     * Always null here.
     */
    public Dialog getErrorDialog(Activity activity, int code, int requestCode) {
        return null;
    }
}
