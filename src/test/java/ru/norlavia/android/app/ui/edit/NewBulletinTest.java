package ru.norlavia.android.app.ui.edit;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.fragments.PersonalBulletinsFragment;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.preference.SettingsTest;

/** New bulletin: the my-bulletins teaser button, the type list, the add form of the type chosen. */
public class NewBulletinTest extends AppTestBase {

    @Test
    public void teaserOpensTypesAndTypeOpensItsForm() {
        // A user without bulletins gets the teaser in place of the tabs.
        app().getComponent().getAuthState().saveSession("auth-petrova-502", "ring-petrova");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(context, MainActivity.SECTION_BULLETINS)).setup().get();
        View button = ((PersonalBulletinsFragment) main.findFragment(R.id.main_content)).teaser.button;
        SettingsTest.await(button::isShown);
        button.performClick();
        Intent types = shadowOf(main).getNextStartedActivity();
        assertEquals(BulletinTypeActivity.class.getName(), types.getComponent().getClassName());

        BulletinTypeActivity typeActivity = Robolectric.buildActivity(BulletinTypeActivity.class, types).setup().get();
        Fragment fragment = typeActivity.findFragment(R.id.main_content);
        ListView list = ((BulletinTypeFragment) fragment).getListView();
        assertEquals(4, list.getCount());
        list.performItemClick(null, 2, 2);
        Intent form = shadowOf(typeActivity).getNextStartedActivity();
        assertEquals(BulletinWebAddActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("https://listings.example/adding?type=vacancy", form.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));

        BulletinWebAddActivity add = Robolectric.buildActivity(BulletinWebAddActivity.class, form).setup().get();
        assertEquals(context.getString(R.string.btype_vacancy), add.getSupportActionBar().getTitle().toString());
    }
}
