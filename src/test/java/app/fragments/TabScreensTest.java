/*
 * Drives the MainActivity sections with Robolectric while StubServer answers their counter
 * requests. Each test signs in by saving a session and opens a section through createIntent. It
 * then polls loaded() until the section's TabbedWebFragment is visible or the error view shows,
 * because the counters arrive off the main thread. Tab titles are read in TabLayout order. The
 * launcher badge comes from the last BADGE_COUNT_UPDATE broadcast.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.GeoPickerTest;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.common.fragment.TabbedWebFragment;

import server.StubServer;

/**
 * The tab screens of MainActivity with their counters from the API server stand-in.
 */
public class TabScreensTest extends AppTestBase {

    @Test
    public void myBulletins() throws Exception {
        signIn("auth-ivanov-501", 501);
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that recreate() can be called on it later.
        ActivityController<MainActivity> screen = open(MainActivity.SECTION_BULLETINS);
        MainActivity activity = screen.get();
        PersonalBulletinsFragment fragment = (PersonalBulletinsFragment) loaded(activity);
        // "job_response" has no count and is not enabled; "all" counts every bulletin.
        assertEquals(Arrays.asList("Актуальные (3)", "Резюме (1)", "Черновики (1)", "Неактивные (2)", "Архив (4)",
                "Все (11)"), titles(fragment));
        // The bulletins section offers search, so its toolbar carries the search item.
        assertNotNull(toolbarSearch(activity));

        // Search on the current page: find set, page dropped, read back decoded.
        EmbeddedWebFragment page = fragment.getWebFragment();
        // The start URL has page=3, so the search must drop the paging parameter while keeping
        // sort.
        page.webView.loadUrl("https://board.example/personal/actual/bulletins?page=3&sort=date");
        assertTrue(fragment.search("красный диван"));
        // The query is percent-encoded as UTF-8 and appended after the kept parameters, with
        // spaces written as %20 rather than +.
        assertEquals("https://board.example/personal/actual/bulletins?sort=date&find=%D0%BA%D1%80%D0%B0%D1%81%D0%BD"
                + "%D1%8B%D0%B9%20%D0%B4%D0%B8%D0%B2%D0%B0%D0%BD", page.getUrl());
        assertEquals("красный диван", fragment.getQuery());

        // The chosen tab is kept when the screen is built again.
        fragment.pager.setCurrentItem(4);
        // recreate() rebuilds the activity, so the new fragment is fetched through loaded() again
        // before its tabs are read.
        fragment = (PersonalBulletinsFragment) loaded(screen.recreate().get());
        // The restored pager position must still be index 4, the fifth title in the list above.
        assertEquals("Архив (4)", fragment.tabLayout.getTabAt(fragment.pager.getCurrentItem()).getText().toString());
    }

    @Test
    public void soldDeals() throws Exception {
        signIn("auth-ivanov-501", 501);
        SoldBulletinsFragment fragment = (SoldBulletinsFragment) loaded(open(MainActivity.SECTION_SOLD).get());
        assertEquals(Arrays.asList("Неоплаченные (1)", "Оплаченные (2)", "Отправленные (1)", "Непроданные (1)",
                "Все (5)"), titles(fragment));
        // The deal tabs tell their list by "type", which a search keeps.
        assertTrue(fragment.search("a&b"));
        // The & in the query is encoded as %26 so it cannot split the query string, and getQuery
        // returns it decoded.
        assertEquals("https://board.example/personal/sold/bulletins?type=dealCreated&find=a%26b",
                fragment.getWebFragment().getUrl());
        assertEquals("a&b", fragment.getQuery());
    }

    @Test
    public void messages() throws Exception {
        signIn("auth-ivanov-501", 501);
        MainActivity activity = open(MainActivity.SECTION_MESSAGES).get();
        TabbedWebFragment fragment = loaded(activity);
        assertEquals(Arrays.asList("Сообщения (2)", "События (5)"), titles(fragment));
        // The badge carries the sum of the two tab counts, 2 + 5 = 7.
        assertEquals(7, lastBadge());
        // The messages section has no search item, so toolbarSearch finds nothing.
        assertNull(toolbarSearch(activity));

        // Its tabs are enabled: with nothing unread they show, without counts, in place of the teaser.
        app().getComponent().getAuthState().logout();
        signIn("auth-petrova-502", 502);
        fragment = loaded(open(MainActivity.SECTION_MESSAGES).get());
        assertEquals(Arrays.asList("Сообщения", "События"), titles(fragment));
        assertEquals(View.GONE, fragment.teaser.getVisibility());
        // A session with nothing unread makes the latest badge broadcast 0.
        assertEquals(0, lastBadge());
    }

    /**
     * reduce((a, b) -> b) keeps the last matching broadcast. get() throws if none was sent, and -1
     * marks an intent without the extra.
     */
    public int lastBadge() {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> "android.intent.action.BADGE_COUNT_UPDATE"
                .equals(i.getAction())).reduce((a, b) -> b).get().getIntExtra("badge_count", -1);
    }

    @Test
    public void failedCountersRetry() throws Exception {
        signIn("auth-ivanov-501", 501);
        // The server is stopped before the section opens, so the first counter request gets no
        // answer.
        StubServer.stop();
        MainActivity activity;
        View error;
        try {
            ActivityController<MainActivity> screen = open(MainActivity.SECTION_BULLETINS);
            activity = screen.get();
            // getResponse is null because no counters arrived: loaded() returned on the error view
            // instead.
            assertNull(loaded(activity).getResponse());
            error = activity.findViewById(R.id.error);
            assertEquals(context.getString(R.string.error_network),
                    ((TextView) error.findViewById(R.id.error_text)).getText().toString());
            // Another section leaves no error of this one; coming back fails again.
            screen.newIntent(MainActivity.createIntent(context, MainActivity.SECTION_HOME));
            assertEquals(View.GONE, error.getVisibility());
            screen.newIntent(MainActivity.createIntent(context, MainActivity.SECTION_BULLETINS));
            // The server is still down, so coming back to the section must fail in the same way.
            assertNull(loaded(activity).getResponse());
        } finally {
            StubServer.start();
        }
        // The server has been restarted, so the retry button on the error view left from the
        // second failure can now succeed.
        View retried = error;
        assertEquals(View.VISIBLE, retried.getVisibility());
        retried.findViewById(R.id.retry).performClick();
        // The retried load finishes off the main thread, so the test waits for the condition
        // instead of checking it once.
        GeoPickerTest.await(() -> retried.getVisibility() != View.VISIBLE);
        // After the retry the first tab shows its count, which proves the counters arrived.
        assertEquals("Актуальные (3)", titles(loaded(activity)).get(0));
    }

    /**
     * The main looper is idled first so the toolbar menu is built. findItem returns null when the
     * section has no search item.
     */
    public static MenuItem toolbarSearch(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbarLayout)).getMenu().findItem(R.id.action_search);
    }

    public void signIn(String auth, long id) {
        // Only a session is saved; its second value is built from the id, so 501 gives "ring-501".
        app().getComponent().getAuthState().saveSession(auth, "ring-" + id);
    }

    public ActivityController<MainActivity> open(int section) {
        // Each call builds a new activity for the given section constant.
        return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(context, section)).setup();
    }

    /**
     * The section's fragment once its counters have arrived or the error shows.
     */
    public static TabbedWebFragment loaded(MainActivity activity) throws InterruptedException {
        // The loop polls at most 500 times, 20 ms apart, which gives up after about 10 seconds of
        // sleeping.
        for (int i = 0; i < 500; i++) {
            // Idling before each check delivers the main-thread callbacks from the background
            // load.
            shadowOf(Looper.getMainLooper()).idle();
            TabbedWebFragment fragment = (TabbedWebFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.main_content);
            if (fragment.getView().getVisibility() == View.VISIBLE
                    || activity.findViewById(R.id.error).getVisibility() == View.VISIBLE) {
                return fragment;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no counters and no error");
        return null;
    }

    public static List<String> titles(TabbedWebFragment fragment) {
        // Titles are read as shown, with counts included, for example "Архив (4)".
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.tabLayout.getTabCount(); i++) {
            titles.add(fragment.tabLayout.getTabAt(i).getText().toString());
        }
        return titles;
    }
}
