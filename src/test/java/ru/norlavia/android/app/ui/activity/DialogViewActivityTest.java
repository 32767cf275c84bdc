package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.js;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.loaded;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.open;

import android.view.Menu;

import org.junit.Test;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;

public class DialogViewActivityTest extends AppTestBase {

    @Test
    public void pageMetaGoesToToolbar() {
        DialogViewActivity dialog = loaded(open(DialogViewActivity.class, "https://board.example/personal/messaging/d77"));
        Menu menu = dialog.getToolbar().getMenu();
        assertFalse(menu.findItem(R.id.action_profile).isVisible());

        js(dialog, "Ivan", "mapp:title");
        js(dialog, "", "mapp:title");
        js(dialog, "Car for sale", "mapp:subtitle");
        js(dialog, "https://board.example/user/ivan", "mapp:title-link");
        assertEquals("Ivan", dialog.getSupportActionBar().getTitle().toString());
        assertEquals("Car for sale", dialog.getSupportActionBar().getSubtitle().toString());

        // The toolbar and the menu item open the linked user's screen.
        shadowOf(dialog).clearNextStartedActivities();
        dialog.getToolbar().performClick();
        assertEquals(UserBaseViewActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.action_profile, 0));
        assertEquals("https://board.example/user/ivan", shadowOf(dialog).getNextStartedActivity().getData().toString());
    }
}
