/*
 * Follows the geo menu of a directory screen through the real picker and back. The directory
 * screen opens on a site URL and starts GeoActivity for a result. The test drives the picker with
 * GeoPickerTest helpers, then replays the result the way the system would. The picked region is
 * read from GeoStorage, and the page is expected to reload under a /geo/<id>/ prefix. Invalid
 * results must leave storage, page and screen unchanged.
 */
package ru.norlavia.android.app.ui.activity;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import location.GeoStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import regions.Region;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;

public class DirViewGeoTest extends AppTestBase {
    @Test
    public void geoMenuStoresThePickAndReloadsUnderItsPath() throws Exception {
        Intent intent = app().getComponent().urlFactory().forUrl("https://board.example/cars/", null);
        ActivityController<DirViewActivity> controller = Robolectric.buildActivity(DirViewActivity.class, intent).setup();
        DirViewActivity dir = controller.get();
        // The WebView's shadow records each load, so reading it later shows whether the page was
        // reloaded.
        ShadowWebView web = shadowOf(dir.getWebFragment().webView);
        assertEquals("https://board.example/cars/", web.getLastLoadedUrl());

        shadowOf(dir).clickMenuItem(R.id.menu_choose_geo);
        ShadowActivity.IntentForResult picker = shadowOf(dir).getNextStartedActivityForResult();
        assertEquals(GeoActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The caller is paused and stopped while the picker runs, matching the lifecycle it gets
        // when another screen covers it.
        controller.pause().stop();
        GeoActivity geo = GeoPickerTest.open(picker.intent);
        // The first tap waits for the level listing Санкт-Петербург. The second taps that level's
        // first row, and since no row reads none, tap waits until the picker finishes with a
        // result.
        GeoPickerTest.tap(geo, 3, "Санкт-Петербург");
        GeoPickerTest.tap(geo, 0, "none");

        // As Android returns a result: the caller starts again, takes the result, then resumes.
        controller.restart();
        shadowOf(dir).receiveResult(picker.intent, shadowOf(geo).getResultCode(), shadowOf(geo).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        GeoStorage storage = app().getComponent().getGeoStorage();
        // Storage holds id 6 as a CITY, and the reloaded URL inserts /geo/6 before the original
        // cars/ path.
        assertEquals(6, storage.getGeoId());
        assertEquals(Region.Type.CITY, storage.getGeoType());
        assertEquals("https://board.example/geo/6/cars/", web.getLastLoadedUrl());

        // A result without a type or with a negative id is refused with a message.
        String extra = DeepLinks.PREFIX + ".extra.";
        // The first result lacks GEO_TYPE and the second has id -1; each must be refused on its
        // own.
        shadowOf(dir).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(extra + "GEO_ID", 5));
        shadowOf(dir).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(extra + "GEO_ID", -1).putExtra(extra + "GEO_TYPE", Region.Type.CITY));
        shadowOf(Looper.getMainLooper()).idle();
        // There are two toasts, one per refused result, and the last shown text is the common
        // error message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(dir.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        assertEquals(6, storage.getGeoId());
        assertEquals("https://board.example/geo/6/cars/", web.getLastLoadedUrl());
        // A refused result keeps the screen open.
        assertTrue(!dir.isFinishing());
    }
}
