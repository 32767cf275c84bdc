/*
 * Implements AuthState over AuthStorage, copying the user id and login into the crash reporter and
 * analytics and announcing changes with local broadcasts. Every read goes to storage, so the
 * answers always match what was last saved. saveSession and logout are synchronized, so each
 * before/after comparison and its broadcast belong to one change.
 */
package auth;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import crash.CrashReporter;

import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;

public class AuthStateImpl implements AuthState {
    public static final String ACTION_LOGGED_IN = DeepLinks.PREFIX + ".broadcast.AUTH_LOGGED_IN";
    public static final String ACTION_LOGGED_OUT = DeepLinks.PREFIX + ".broadcast.AUTH_LOGGED_OUT";
    public static final String ACTION_RING_CHANGED = DeepLinks.PREFIX + ".broadcast.AUTH_RING_CHANGED";

    public final AuthStorage storage;
    public final LocalBroadcastManager broadcastManager;
    public final FirebaseAnalytics analytics;
    public final CrashReporter crashReporter;

    public AuthStateImpl(AuthStorage storage, LocalBroadcastManager broadcastManager,
                         FirebaseAnalytics analytics, CrashReporter crashReporter) {
        this.storage = storage;
        this.broadcastManager = broadcastManager;
        this.analytics = analytics;
        this.crashReporter = crashReporter;
    }

    @Override
    public UserInfo getUserInfo() {
        String auth = storage.getAuth();
        // A missing or empty auth cookie counts as signed out; the ring is attached when stored
        // and may be null.
        return StringUtils.isEmpty(auth) ? null : new UserInfo(auth, storage.getRing());
    }

    @Override
    public Guest getGuest() {
        String ring = storage.getRing();
        // Does not check the auth cookie, so a signed-in user also has a Guest whenever a ring is
        // stored.
        return StringUtils.isEmpty(ring) ? null : new Guest(ring);
    }

    @Override
    public Long getUserId() {
        return storage.getUserId();
    }

    @Override
    public String getUserName() {
        return storage.getLogin();
    }

    @Override
    public String getDeviceId() {
        return storage.getDeviceId();
    }

    @Override
    public boolean isSignedIn() {
        return getUserInfo() != null;
    }

    /**
     * A first session announces a login; a new ring within a session announces a ring change.
     */
    @Override
    public synchronized void saveSession(String auth, String ring) {
        // The old state is read before the write, because afterwards storage holds only the new
        // values. Example: a guest with ring a signs in and ACTION_LOGGED_IN is sent. A signed-in
        // user with ring a who saves ring b triggers ACTION_RING_CHANGED. Saving the same ring
        // again sends nothing.
        boolean wasSignedIn = isSignedIn();
        String oldRing = storage.getRing();
        storage.saveSession(auth, ring);
        crashReporter.setCustomKey("user_ring", ring);

        if (!wasSignedIn) {
            broadcastManager.sendBroadcast(new Intent(ACTION_LOGGED_IN));
        } else if (!StringUtils.isEmpty(ring) && !ring.equals(oldRing)) {
            broadcastManager.sendBroadcast(new Intent(ACTION_RING_CHANGED));
        }
    }

    @Override
    public void setUserId(long id) {
        // The id goes to storage, the crash reporter and analytics, so reports and events are tied
        // to this user.
        storage.setUserId(id);
        crashReporter.setUserId(String.valueOf(id));
        analytics.setUserId(String.valueOf(id));
    }

    @Override
    public void setUserLogin(String login) {
        storage.setLogin(login);
        // A null login becomes an empty value for the crash report key.
        crashReporter.setCustomKey("user_name", login != null ? login : "");
    }

    @Override
    public synchronized void logout() {
        // Storage is cleared before the broadcast, so receivers of ACTION_LOGGED_OUT already see
        // the signed-out state; the ring is kept.
        storage.clearUser();
        crashReporter.setUserId(String.valueOf(getUserId()));
        crashReporter.setCustomKey("user_name", "");
        analytics.setUserId(null);
        broadcastManager.sendBroadcast(new Intent(ACTION_LOGGED_OUT));
    }
}
