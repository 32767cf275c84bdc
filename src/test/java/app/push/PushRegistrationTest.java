/*
 * Checks how push registration follows the session. StubServer records each register and
 * unregister request and which account each device token is bound to. pushRequests idles the main
 * looper first so queued work has sent its requests, then keeps only those two kinds, in the order
 * they were sent.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.component.AppComponent;
import auth.AuthState;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.service.PushNotificationsWorker;
import server.StubServer;

public class PushRegistrationTest extends AppTestBase {
    static final String REGISTER = "POST api.example/register", UNREGISTER = "POST api.example/unregister";

    static List<String> pushRequests() {
        shadowOf(Looper.getMainLooper()).idle();
        return StubServer.requests.stream().filter(r -> r.equals(REGISTER) || r.equals(UNREGISTER)).collect(Collectors.toList());
    }

    @Test
    public void loginRegistersTokenAndLogoutRegistersItAgain() {
        AuthState auth = AppComponent.get().getAuthState();
        TokenManager push = AppComponent.get().getPushRegistry();
        auth.saveSession("auth-ivanov-501", "ring-ivanov");
        // This is called for its idling, so the registration triggered by the login is done before
        // the checks.
        pushRequests();

        String token = push.getToken();
        // The registered token must be the one Firebase hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertEquals("ivanov", StubServer.devices.get(token));
        // The settings flag records that the token reached the server.
        assertTrue(context.getSharedPreferences("settings", 0).getBoolean("gcm_device_token_is_registered", false));

        StubServer.requests.clear();
        auth.logout();
        // Logout sends unregister and then register for the same token, which ends up bound to
        // guest.
        assertEquals(Arrays.asList(UNREGISTER, REGISTER), pushRequests());
        assertEquals("guest", StubServer.devices.get(token));
    }

    @Test
    public void changedTokenReplacesOldOneThroughConflict() throws Exception {
        PushNotificationsWorker.requestRegister(context);
        pushRequests();
        TokenManager push = AppComponent.get().getPushRegistry();
        String old = push.getToken();
        assertEquals("guest", StubServer.devices.get(old));

        // Firebase hands out a new token, and the server is busy with it at the first request.
        String fresh = "renewed-" + System.nanoTime();
        FirebaseMessaging.getInstance().preferences.edit().putString("token", fresh).commit();
        StubServer.data.put("busyDevices", new JSONObject().put(fresh, 1));
        StubServer.requests.clear();
        PushNotificationsWorker.requestRegister(context);

        // The old token is unregistered first, and the second REGISTER is the retry after the
        // server reports the new token as busy.
        assertEquals(Arrays.asList(UNREGISTER, REGISTER, REGISTER), pushRequests());
        assertEquals(fresh, push.getToken());
        // The old token is gone from the server, so only the new one is bound.
        assertFalse(StubServer.devices.containsKey(old));
        assertEquals("guest", StubServer.devices.get(fresh));
        // The entry is removed so later tests in this process do not meet the busy token.
        StubServer.data.remove("busyDevices");
    }
}
