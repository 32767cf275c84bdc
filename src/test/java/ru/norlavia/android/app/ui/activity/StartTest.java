/*
 * Starts MainActivity from the launcher intent and checks the home page, the footer and the
 * last-search plate. Footer buttons do not swap content in place: each starts MainActivity again.
 * The test hands that intent back through controller.newIntent and drains the looper before
 * reading the shown fragment. While signed out, a user's section starts AuthActivity for a result,
 * which the test answers first with a cancel and then with a success after saving a session.
 */
package ru.norlavia.android.app.ui.activity;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.fragments.BannerWebFragment;
import app.fragments.MessagingFragment;
import app.fragments.PersonalBulletinsFragment;
import app.fragments.SoldBulletinsFragment;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.preference.AppPreferenceFragment;

/** The launcher as Android starts it: the home page, the footer and its sections, the last-search plate. */
public class StartTest extends AppTestBase {

    ActivityController<MainActivity> launch() {
        // The launch intent is the one the package manager resolves from the manifest, as the
        // system would use it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launcherShowsHomeAndFooterOpensEachSection() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        BannerWebFragment home = (BannerWebFragment) activity.findFragment(R.id.main_content);
        // The home fragment loads the site root, with no trailing slash.
        assertEquals("https://board.example", shadowOf(home.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());

        // Signed out, a user's section asks for sign-in: denied, Home stays; granted, the section shows.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            activity.findViewById(R.id.footer_bulletins).performClick();
            // The footer click starts MainActivity again; delivering that intent makes the
            // activity react and start sign-in for a result.
            controller.newIntent(shadowOf(activity).getNextStartedActivity());
            Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
            // Home stays selected while sign-in is pending, on both rounds.
            assertTrue(activity.findViewById(R.id.footer_home).isSelected());
            if (result == Activity.RESULT_OK) {
                // Saving a session before returning RESULT_OK makes the user signed in by the time
                // the result arrives.
                app().getComponent().getAuthState().saveSession("auth-ivanov-501", "ring-ivanov");
            }
            shadowOf(activity).receiveResult(signIn, result, null);
            // Neither answer closes the main screen.
            assertFalse(activity.isFinishing());
        }
        // After the granted round the bulletins section is shown.
        assertEquals(PersonalBulletinsFragment.class, activity.findFragment(R.id.main_content).getClass());

        Class<?>[] sections = {PersonalBulletinsFragment.class, SoldBulletinsFragment.class, MessagingFragment.class,
                AppPreferenceFragment.class, BannerWebFragment.class};
        int[] buttons = {R.id.footer_bulletins, R.id.footer_sold, R.id.footer_messages, R.id.footer_settings, R.id.footer_home};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            controller.newIntent(next);
            shadowOf(Looper.getMainLooper()).idle();
            // The settings section is a platform fragment, found through getFragmentManager, while
            // the others are found through findFragment.
            Object shown = buttons[i] == R.id.footer_settings
                    ? activity.getFragmentManager().findFragmentById(R.id.main_content)
                    : activity.findFragment(R.id.main_content);
            assertEquals(sections[i], shown.getClass());
            // The pressed button becomes the selected one.
            assertTrue(activity.findViewById(buttons[i]).isSelected());
            // Only the section shown now has its view in the content container.
            assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_content)).getChildCount());
        }
    }

    @Test
    public void homePlateContinuesTheLastSearch() {
        ActivityController<MainActivity> controller = launch();
        View plate = controller.get().findViewById(R.id.button);
        // With no last search the plate's container is hidden.
        assertEquals(View.GONE, ((View) plate.getParent()).getVisibility());

        app().getComponent().getPreferencesManager().setLastSearch("https://board.example/moskva/job/", "Работа в Москве");
        // Pausing and resuming makes the screen read the saved search again.
        controller.pause().resume();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, ((View) plate.getParent()).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.message)).getText().toString().contains("Работа в Москве"));

        // Tapping the plate opens the saved search URL in a directory screen.
        plate.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://board.example/moskva/job/", next.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));
    }
}
