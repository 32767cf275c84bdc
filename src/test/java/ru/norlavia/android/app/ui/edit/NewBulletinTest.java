/*
 * Opens the new-bulletin type list with the URL factory's intent and clicks one type. It then
 * checks the add-form intent that the click starts, and builds the form from that intent to check
 * its title.
 */
package ru.norlavia.android.app.ui.edit;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;

/** New bulletin: the type list that the tab screens' teaser buttons open, the add form of the type chosen. */
public class NewBulletinTest extends AppTestBase {

    @Test
    public void typeListOpensTheFormOfTheTypeChosen() {
        // Every tab screen has an enabled tab, so no teaser shows: the list opens with its buttons' intent.
        Intent types = app().getComponent().urlFactory().newBulletinIntent();
        BulletinTypeActivity typeActivity = Robolectric.buildActivity(BulletinTypeActivity.class, types).setup().get();
        Fragment fragment = typeActivity.findFragment(R.id.main_content);
        ListView list = ((BulletinTypeFragment) fragment).getListView();
        // The list holds four types. Position 2 is the vacancy type, as the form's URL and title
        // show.
        assertEquals(4, list.getCount());
        list.performItemClick(null, 2, 2);
        Intent form = shadowOf(typeActivity).getNextStartedActivity();
        assertEquals(BulletinWebAddActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("https://listings.example/adding?type=vacancy", form.getStringExtra(DeepLinks.PREFIX + ".extra.URL"));

        // The form is built from the captured intent alone, so its extras must be enough to set
        // the title.
        BulletinWebAddActivity add = Robolectric.buildActivity(BulletinWebAddActivity.class, form).setup().get();
        assertEquals(context.getString(R.string.btype_vacancy), add.getSupportActionBar().getTitle().toString());
    }
}
