/*
 * Sends one statistics event per opened page, labelled with whether the user is signed in.
 */
package prefs;

import auth.AuthState;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.StatWorker;

/**
 * Reports opened pages to the site's statistics through StatWorker.
 */
public class AnalyticsTracker {
    public final App app;
    public final AuthState authState;

    public AnalyticsTracker(App app, AuthState authState) {
        this.app = app;
        this.authState = authState;
    }

    public void onPageOpened(String url) {
        // The signed-in state is read at each call, so the label shows the state when the page
        // opened.
        StatWorker.logEvent(app, app.getString(R.string.ga_event_page_opened),
                authState.isSignedIn() ? "user" : "guest", url);
    }
}
