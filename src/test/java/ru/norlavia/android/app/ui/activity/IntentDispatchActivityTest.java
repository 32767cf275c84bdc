/*
 * Checks link routing. IntentDispatchActivity takes a link intent, finishes, and starts the screen
 * the URL factory chooses, falling back to the home section of MainActivity. dispatch builds the
 * activity, asserts it is finishing and returns the next started intent, and assertScreen compares
 * target class names. The second test feeds the factory relative paths and absolute URLs and
 * checks which screen, main section or external browser intent each one gets.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.util.DeepLinks;

import urls.UrlFactory;

public class IntentDispatchActivityTest extends AppTestBase {

    Intent dispatch(Intent intent) {
        IntentDispatchActivity activity = Robolectric.buildActivity(IntentDispatchActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The dispatcher must finish itself, and the screen it routes to is read as the next
        // started activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void linksOpenRoutedScreenElseHome() {
        // The host is in mixed case, so the match ignores case, and the URL reaches the bulletin
        // screen unchanged under the URL extra.
        Intent bulletin = dispatch(IntentDispatchActivity.createIntent(context, Uri.parse("https://AutoSite.Example/bulletin/555")));
        assertScreen(BulletinViewActivity.class, bulletin);
        assertEquals("https://AutoSite.Example/bulletin/555", bulletin.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));
        // The my. subdomain over plain http is accepted as well.
        assertScreen(PersonalEditActivity.class,
                dispatch(IntentDispatchActivity.createIntent(context, Uri.parse("http://my.autosite.example/personal/edit"))));
        // The manifest hands the system's site links to this screen.
        assertEquals(IntentDispatchActivity.class.getName(), context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.autosite.example/bulletin/5")), 0).activityInfo.name);
        Intent dialog = dispatch(IntentDispatchActivity.createIntent(context,
                Uri.parse("android-app://" + context.getPackageName() + "/https/board.example/personal/messaging/77?page=2")));
        assertScreen(DialogViewActivity.class, dialog);
        assertEquals("https://board.example/personal/messaging/77?page=2", dialog.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));

        // Each of these goes to the home section. They are a host that only ends in the site's
        // name with no dot before it, a foreign host, a link naming another package, and an intent
        // with no data.
        for (Intent other : new Intent[]{
                IntentDispatchActivity.createIntent(context, Uri.parse("https://xautosite.example/bulletin/1")),
                IntentDispatchActivity.createIntent(context, Uri.parse("https://other.example/bulletin/1")),
                IntentDispatchActivity.createIntent(context, Uri.parse("android-app://other.app/https/board.example/bulletin/1")),
                new Intent(context, IntentDispatchActivity.class)}) {
            Intent home = dispatch(other);
            assertScreen(MainActivity.class, home);
            assertEquals(MainActivity.SECTION_HOME, home.getIntExtra(MainActivity.EXTRA_SECTION, -1));
        }
    }

    @Test
    public void urlFactoryRoutesEachKindToItsScreen() {
        UrlFactory factory = app().getComponent().urlFactory();
        // Relative paths are resolved against the site, so one table covers both forms.
        Object[][] table = {
                {"/sign?return=/personal", AuthActivity.class},
                {"/bulletin/123/edit", BulletinWebEditActivity.class},
                {"https://board.example/bulletin/123", BulletinViewActivity.class},
                {"/personal/edit", PersonalEditActivity.class},
                {"/verify?token=1", VerifyCaptchaActivity.class},
                {"/personal/email_confirmation/abc", EmailConfirmationActivity.class},
                {"/personal/messaging/55", DialogViewActivity.class},
                {"/user/ivan", UserBaseViewActivity.class},
                {"/user/verify-shop", UserBaseViewActivity.class},
                // A sid beyond an int is a plain site page.
                {"/bulletin/98765432109/edit", DirViewActivity.class},
                {"/adding", BulletinWebAddActivity.class},
                {"https://www.classifieds.example/cars/", DirViewActivity.class},
                // Search suggestions carry this host: they open in the app.
                {"https://board.portal.example/+/sofa", DirViewActivity.class},
        };
        // For example, the sid 98765432109 is above Integer.MAX_VALUE, 2147483647, so that edit
        // link does not reach the bulletin edit screen.
        for (Object[] row : table) {
            assertScreen((Class<?>) row[1], factory.forUrl((String) row[0], null));
        }
        // Personal list paths open MainActivity on a section rather than a screen of their own.
        Object[][] tabs = {{"/personal/actual/bulletins", MainActivity.SECTION_BULLETINS},
                {"/personal/sold", MainActivity.SECTION_SOLD}, {"/personal/messaging", MainActivity.SECTION_MESSAGES}};
        for (Object[] tab : tabs) {
            Intent intent = factory.forUrl((String) tab[0], null);
            assertScreen(MainActivity.class, intent);
            assertEquals(tab[1], intent.getIntExtra(MainActivity.EXTRA_SECTION, -1));
        }
        // A host the app does not own becomes a plain ACTION_VIEW with no component, left for the
        // system to resolve.
        Intent browser = factory.forUrl("https://other.example/page", null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getComponent());
    }
}
