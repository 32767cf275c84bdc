// Stand-in for the analytics library's tracker (com.google.android.gms.analytics.Tracker).
package com.google.android.gms.analytics;

public class Tracker {

    /**
     * Does nothing here.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }
}
