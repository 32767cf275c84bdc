/*
 * Redraws every user widget when the key "auth" or "login" changes in the private "auth"
 * preferences file. Writes to any other key in that file are ignored.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;

/**
 * Refreshes the user widgets whenever the session or the user's login changes in the "auth"
 * preferences, so the name shows once the login is known, not only at the login broadcast.
 */
public class WidgetUpdaterImpl implements WidgetUpdater {
    /**
     * Held here because the preferences keep their listeners only weakly.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public WidgetUpdaterImpl(App app) {
        // The lambda captures app, so each change redraws through the same application context.
        listener = (preferences, key) -> {
            if ("auth".equals(key) || "login".equals(key)) {
                UserWidgetProvider.updateAll(app);
            }
        };
        // The listener is registered in the constructor, so widgets follow only changes made after
        // this object exists.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }
}
