/*
 * Covers the region picker GeoActivity against StubServer's geo tree, and also provides helpers
 * that the directory screen test reuses. open builds the screen and waits until rows or the error
 * view show. rows renders each adapter row to text, tap clicks a row and waits for the next level
 * or the finish, and await polls the main looper with a bounded timeout. The picker loads the tree
 * through background work, so each level appears later, which is why every step waits instead of
 * reading at once. The tests cover load failure and retry, drill-down with single-child levels
 * skipped, picking a city or a region, cancelling, and search.
 */
package ru.norlavia.android.app.ui.activity;

import ru.norlavia.android.app.util.DeepLinks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.fragments.GeoFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import regions.Region;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.R;

import server.StubServer;

public class GeoPickerTest extends AppTestBase {
    /**
     * Extras on result intents are named with this prefix, as in EXTRA + "GEO_ID".
     */
    static final String EXTRA = DeepLinks.PREFIX + ".extra.";

    /**
     * Each round drains the main looper, checks the condition and sleeps 10 ms to give background
     * work time to post its results. After 1000 rounds, about ten seconds plus idle time, the test
     * fails with timed out.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static GeoActivity open(Intent intent) throws InterruptedException {
        GeoActivity activity = Robolectric.buildActivity(GeoActivity.class, intent).setup().get();
        // Either outcome counts as loaded: a non-empty list, or the error view when the tree could
        // not be fetched.
        await(() -> !rows(activity).isEmpty() || activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        return activity;
    }

    public static GeoFragment fragment(GeoActivity activity) {
        // The picker's current level lives in the content container, and each level is a new
        // GeoFragment.
        return (GeoFragment) activity.findFragment(R.id.content);
    }

    /** The texts of the shown rows, a header's in brackets. */
    public static List<String> rows(GeoActivity activity) {
        List<String> rows = new ArrayList<>();
        GeoFragment fragment = fragment(activity);
        // A missing fragment or adapter yields an empty list instead of an exception, so callers
        // can poll before the first level exists.
        for (int i = 0; fragment != null && fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            String text = ((TextView) fragment.adapter.getView(i, null, fragment.getListView())).getText().toString();
            // Header rows have a null item; bracketing their text lets assertions tell them apart
            // from selectable rows.
            rows.add(fragment.adapter.getItem(i) == null ? "[" + text + "]" : text);
        }
        return rows;
    }

    /** Taps the row shown at this position and waits for the next level to show expectedRow (or the finish). */
    public static void tap(GeoActivity activity, int position, String expectedRow) throws InterruptedException {
        GeoFragment fragment = fragment(activity);
        // The row id passed to performItemClick is taken from the adapter, so the listener gets
        // the same id a real click would pass.
        fragment.getListView().performItemClick(null, position, fragment.adapter.getItemId(position));
        // Because && binds tighter than ||, finishing alone ends the wait. Otherwise the fragment
        // must also differ from the tapped one, so the old level's rows cannot satisfy the check.
        // A row named none never appears, so passing it means waiting for the finish.
        await(() -> activity.isFinishing() || rows(activity).contains(expectedRow) && fragment(activity) != fragment);
    }

    @Test
    public void drillDownSkipsSingleChildLevelsAndRetries() throws Exception {
        // With the server stopped the first load fails, and the error view must be visible.
        StubServer.stop();
        GeoActivity activity;
        JSONObject tree = StubServer.data.getJSONObject("geo");
        try {
            activity = open(GeoActivity.createIntent(context, 0, Region.Type.ROOT, false));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
            // A tree that does not parse shows the error again and is not kept.
            StubServer.start();
            // A tree whose root has no id cannot be parsed.
            StubServer.data.put("geo", new JSONObject().put("name", "no id"));
            // Requests before this index belong to earlier loads. Only a tree request made after
            // the retry, with the error shown again, counts.
            int asked = StubServer.requests.size();
            activity.findViewById(R.id.retry).performClick();
            await(() -> StubServer.requests.subList(asked, StubServer.requests.size()).contains("GET api.example/geo/tree")
                    && activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        } finally {
            StubServer.start();
            StubServer.data.put("geo", tree);
        }
        // The real tree is back, so this retry must fill the list and hide the error.
        activity.findViewById(R.id.retry).performClick();
        await(() -> !rows(activity).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(Arrays.asList("Центральный федеральный округ", "Северо-Западный федеральный округ",
                "Северо-Кавказский федеральный округ", "Дальневосточный федеральный округ"), rows(activity));
        // The root level carries the screen's own title; deeper levels show the parent's name.
        assertEquals(activity.getString(R.string.title_activity_geo), activity.getTitle().toString());

        // A district of one region lists that region's cities at once.
        tap(activity, 1, "Санкт-Петербург");
        // Северо-Западный has one region, so its cities appear at once and the title is the
        // district, not the region.
        assertEquals(Arrays.asList("Санкт-Петербург", "Гатчина"), rows(activity));
        assertEquals("Северо-Западный федеральный округ", activity.getTitle().toString());

        activity.onBackPressed();
        // Back returns to the four districts and the original title.
        await(() -> rows(activity).size() == 4);
        assertEquals(activity.getString(R.string.title_activity_geo), activity.getTitle().toString());
        tap(activity, 0, "Московская область");
        // Центральный has two regions, so this level is not skipped.
        assertEquals(Arrays.asList("Московская область", "Ярославская область"), rows(activity));
        assertEquals("Центральный федеральный округ", activity.getTitle().toString());
        tap(activity, 0, "Москва");
        assertEquals(Arrays.asList("Москва", "Подольск", "Химки"), rows(activity));
        assertEquals("Московская область", activity.getTitle().toString());
    }

    @Test
    public void pickCityThenRegionWithEnabledThenHomeCancels() throws Exception {
        GeoActivity activity = open(GeoActivity.createIntent(context, 0, Region.Type.ROOT, false));
        tap(activity, 0, "Московская область");
        tap(activity, 0, "Москва");
        // Tapping a city finishes the picker, and passing none only makes tap wait for that.
        tap(activity, 0, "none");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra(EXTRA + "GEO_ID", 0));
        assertEquals(Region.Type.CITY, result.getSerializableExtra(EXTRA + "GEO_TYPE"));
        // The picked city is also stored as the preferred city.
        assertEquals(1, app().getComponent().getPreferencesManager().getCityId());

        // Once a city was picked the root starts with it and the cities near it, then the districts.
        GeoActivity enabled = open(GeoActivity.createIntent(context, 0, Region.Type.ROOT, true));
        // open can return as soon as the first rows show; waiting for more than six rows lets the
        // nearby cities load before the list is read.
        await(() -> rows(enabled).size() > 6);
        List<String> rows = rows(enabled);
        assertEquals("Москва", rows.get(0));
        // The six rows before the last three are Вся Россия, the districts header and Центральный,
        // so Центральный sits at size - 4.
        assertEquals(Arrays.asList("Вся Россия", "[" + enabled.getString(R.string.geo_federals) + "]",
                "Центральный федеральный округ"), rows.subList(rows.size() - 6, rows.size() - 3));
        // size - 4 is Центральный федеральный округ, as checked above.
        tap(enabled, rows.size() - 4, "Московская область");
        tap(enabled, 0, "Москва");
        // In this mode the level opens with a row for picking the region itself and a header above
        // its cities.
        assertEquals(Arrays.asList(enabled.getString(R.string.geo_select_region), "[" + enabled.getString(R.string.geos) + "]",
                "Москва", "Подольск", "Химки"), rows(enabled));
        // Tapping that first row returns the region itself: id 50 as REGION.
        tap(enabled, 0, "none");
        result = shadowOf(enabled).getResultIntent();
        assertEquals(50, result.getIntExtra(EXTRA + "GEO_ID", 0));
        assertEquals(Region.Type.REGION, result.getSerializableExtra(EXTRA + "GEO_TYPE"));
        // Picking a region leaves the stored city at 1.
        assertEquals(1, app().getComponent().getPreferencesManager().getCityId());

        GeoActivity cancelled = open(GeoActivity.createIntent(context, 0, Region.Type.ROOT, false));
        // Home from the toolbar cancels, leaving RESULT_CANCELED and no result intent.
        shadowOf(cancelled).clickMenuItem(android.R.id.home);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void searchListsCitiesAndSubmitPicksTheOnlyMatch() throws Exception {
        GeoActivity activity = open(GeoActivity.createIntent(context, 0, Region.Type.ROOT, false));
        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.menu_geo_search).getActionView();
        // setQuery with submit set to false only updates the suggestions.
        search.setQuery("ск", false);
        await(() -> activity.suggestionAdapter.getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < activity.suggestionAdapter.getCount(); i++) {
            // Column 1 of each suggestion cursor holds the city name.
            found.add(((android.database.Cursor) activity.suggestionAdapter.getItem(i)).getString(1));
        }
        assertTrue(found.contains("Москва"));
        // Every suggestion must contain the query, and typing alone must not close the screen.
        for (String city : found) assertTrue(city, city.contains("ск"));
        assertFalse(activity.isFinishing());

        // A submit with no match shows city_find_city_empty_error and keeps the picker open.
        search.setQuery("Нет такого", true);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.city_find_city_empty_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A query matching a single city picks it on submit, so id 11 is both returned and stored.
        search.setQuery("хабар", true);
        await(activity::isFinishing);
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra(EXTRA + "GEO_ID", 0));
        assertEquals(11, app().getComponent().getPreferencesManager().getCityId());
    }
}
