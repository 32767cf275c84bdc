/*
 * Tests app-wide effects wired through AppComponent: what a logout triggers across cookies, the
 * launcher badge, widgets and config, and which caches each trim-memory level empties. Both tests
 * work on the real component from AppComponent.get(). They idle the main looper so that posted
 * work has run before anything is asserted.
 */
package app.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import auth.AuthState;
import location.LocationProviderImpl;
import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;
import ru.norlavia.android.app.util.DeepLinks;
import server.StubServer;
import user.UserStoreImpl;

public class AppComponentImplTest extends AppTestBase {
    @Test
    public void logoutClearsCookieResetsBadgeUpdatesWidgetAndConfig() {
        AuthState auth = AppComponent.get().getAuthState();
        auth.saveSession("auth-ivanov-501", "ring-ivanov");
        auth.setUserLogin("ivanov");
        // The session's cookies go into CookieManager first, so the logout has something to
        // remove.
        EmbeddedWebFragment.storeCookies(DeepLinks.getCookies(context));
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(UserWidgetProvider.class, R.layout.widget_user);
        // Idling lets the new widget's first update and any work posted by the sign-in finish
        // before the request log is cleared.
        shadowOf(Looper.getMainLooper()).idle();

        // The log is cleared here, so the config check below can only match a request the logout
        // made.
        StubServer.requests.clear();
        auth.logout();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(CookieManager.getInstance().getCookie("https://board.example").contains("boobs=auth-ivanov-501"));
        // A badge reset is a broadcast with a count of 0; -1 is only the default when the extra is
        // missing.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", -1) == 0));
        // The widget is looked up by the id createWidget returned, and its text must now be the
        // sign-in prompt.
        TextView text = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(R.id.widget_text);
        assertEquals(context.getString(R.string.widget_sign_in), text.getText().toString());
        assertTrue(StubServer.requests.contains("GET api.example/config"));
    }

    @Test
    public void trimMemoryClearsExactlyTheRegisteredCaches() {
        // The casts reach the cache fields of the implementations, which the component interfaces
        // do not expose.
        UserStoreImpl users = (UserStoreImpl) AppComponent.get().getUserStore();
        LocationProviderImpl geo = (LocationProviderImpl) AppComponent.get().getLocationProvider();
        users.userMemory.put("user");
        users.userFile.put("user");
        users.bulletinsMemory.put("k", "memory");
        users.bulletinsFile.put("k", "file");
        geo.memory.put("k", "memory");
        geo.store.put("k", "store");

        // At UI_HIDDEN the location memory cache must keep its entry. Only that cache is checked
        // at this level.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("memory", geo.memory.get("k"));

        // At RUNNING_LOW every in-memory cache is emptied while the file and store copies keep
        // their values. The test thus pins exactly which caches are registered for trimming.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(Arrays.asList(null, null, null),
                Arrays.asList(users.userMemory.get(), users.bulletinsMemory.get("k"), geo.memory.get("k")));
        assertEquals(Arrays.asList("user", "file", "store"),
                Arrays.asList(users.userFile.get(), users.bulletinsFile.get("k"), geo.store.get("k")));
    }
}
