package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.follow;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.js;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.loaded;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.open;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.web;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.DeepLinks;

public class BulletinViewActivityTest extends AppTestBase {

    @Test
    public void bookmarkShareAndLinks() {
        String url = "https://board.example/bulletin/123";
        BulletinViewActivity bulletin = loaded(open(BulletinViewActivity.class, url));
        ShadowActivity screen = shadowOf(bulletin);
        Menu menu = bulletin.getToolbar().getMenu();
        assertFalse(menu.findItem(R.id.action_bookmark).isVisible());

        // The page's bookmark link tells the state; a page event or a click on the link flips it.
        js(bulletin, "https://board.example/bookmark/add/123", "");
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_bookmark).isVisible());
        js(bulletin, "web-view:bookmark:added", "");
        assertFalse(menu.findItem(R.id.action_bookmark).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_bookmark).isVisible());
        assertTrue(screen.clickMenuItem(R.id.action_remove_bookmark));
        assertTrue(shadowOf(web(bulletin)).getLastEvaluatedJavascript().contains("jsBookmark"));
        js(bulletin, "https://board.example/bookmark/remove/123", "jsBookmark");
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());

        screen.clearNextStartedActivities();
        assertTrue(screen.clickMenuItem(R.id.action_share));
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(url));

        // Service links and the bulletin itself stay in the page.
        assertTrue(follow(bulletin, "https://board.example/bookmark/add/123"));
        assertTrue(follow(bulletin, url + "/petition"));
        assertTrue(follow(bulletin, url + "/"));
        assertNull(screen.getNextStartedActivity());

        // Another bulletin opens its own screen; this one stays.
        assertFalse(follow(bulletin, "https://board.example/bulletin/456"));
        Intent next = screen.getNextStartedActivity();
        assertEquals(BulletinViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("456", next.getStringExtra(DeepLinks.PREFIX + ".extra.BULLETIN_SID"));
        assertFalse(bulletin.isFinishing());
    }
}
