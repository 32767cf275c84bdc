/*
 * Reads and writes one boolean flag in the given SharedPreferences, under the key
 * bookmark_dialog_shown.
 */
package data;

import android.content.SharedPreferences;

/**
 * One-time flags of the bulletin screen, kept in the app preferences.
 */
public class BulletinStore {
    public static final String KEY_DIALOG_SHOWN = "bookmark_dialog_shown";

    public final SharedPreferences prefs;

    public BulletinStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * True once the bookmark notice has been shown.
     */
    public boolean isDialogShown() {
        // A missing key reads as false, so a fresh install shows the notice.
        return prefs.getBoolean(KEY_DIALOG_SHOWN, false);
    }

    public void setDialogShown(boolean shown) {
        // apply writes to disk later, but the in-memory value changes at once, so the next read
        // already sees it.
        prefs.edit().putBoolean(KEY_DIALOG_SHOWN, shown).apply();
    }
}
