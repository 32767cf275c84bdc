/*
 * Checks the settings section of the main screen. It signs in by saving a session, waits for the
 * user row to switch state, logs out through the confirmation dialog, and checks the push
 * registration requests recorded by the stub server. It then signs in a second user and opens the
 * offer link. Each step waits with await, because the row reloads asynchronously.
 */
package ru.norlavia.android.app.ui.preference;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.ui.activity.GeoPickerTest.await;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.AuthActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;

import server.StubServer;

/** The settings section: the user row signed out and in, logout through its dialog, a second user, the offer link. */
public class SettingsTest extends AppTestBase {

    /**
     * VISIBLE alone is not enough: isShown also requires every parent to be visible and attached
     * to a window. A missing view counts as not shown.
     */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    @Test
    public void userRowSignsInAndLogsOutAndOfferOpens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(context, MainActivity.SECTION_SETTINGS)).setup().get();
        // The row loads asynchronously, so the test polls until the login action shows before
        // clicking it.
        await(() -> shown(activity, R.id.user_action_login));
        activity.findViewById(R.id.user_action_login).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signing in (as AuthActivity does) reloads the row with the user from the server.
        app().getComponent().getAuthState().saveSession("auth-ivanov-501", "ring-ivanov");
        // The signed-in row appears only after the user is loaded, so the test waits for the
        // logout action before reading the name.
        await(() -> shown(activity, R.id.user_action_logout));
        assertEquals("Иван Иванов", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertTrue(shown(activity, R.id.user_action_edit));

        List<String> requests = StubServer.requests;
        // The request count before logging out marks where this logout's requests begin in the
        // shared list.
        int before = requests.size();
        activity.findViewById(R.id.user_action_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout click only opens a confirmation dialog. Its positive button does the logout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(activity, R.id.user_action_login));
        assertTrue(!app().getComponent().getAuthState().isSignedIn());
        List<String> after = requests.subList(before, requests.size());
        // Among the requests after the click there must be an unregister and a register that comes
        // later; the list is printed if the check fails.
        assertTrue(after.toString(), after.indexOf("POST api.example/unregister") >= 0
                && after.lastIndexOf("POST api.example/register") > after.indexOf("POST api.example/unregister"));

        // A second user in the same run gets their own row, not the first user's cached one.
        app().getComponent().getAuthState().saveSession("auth-petrova-502", "ring-petrova");
        // The name is read only after the logout action shows again, so it belongs to the second
        // session.
        await(() -> shown(activity, R.id.user_action_logout));
        assertEquals("Мария Петрова", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());

        ListView list = activity.findViewById(android.R.id.list);
        // The offer's position in the preference list is not fixed, so the list is searched for
        // the item with the key oferta.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof android.preference.Preference
                    && "oferta".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirViewActivity.class.getName(), offer.getComponent().getClassName());
        // The offer opens in a directory screen, which receives the help page URL in its URL
        // extra.
        assertEquals("https://market.example/help/oferta", offer.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));
    }
}
