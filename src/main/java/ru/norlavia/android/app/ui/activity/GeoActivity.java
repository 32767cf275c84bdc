/*
 * Lets the user pick a region or city and returns the choice as an activity result. Browsing
 * happens in a stack of GeoFragment screens: tapping a node with children opens a new fragment,
 * while tapping a leaf, or the current region when regions are selectable, finishes. A search view
 * feeds typed text to a cursor loader under id 7, and its results fill suggestionAdapter.
 * finishWithGeo stores a chosen city id and returns the id and type under the same extra keys
 * createIntent uses.
 */
package ru.norlavia.android.app.ui.activity;

import app.fragments.GeoFragment;

import loaders.GeoCursorLoader;
import loaders.RegionLoaderCallbacks;

import results.LoaderResult;

import helpers.UiUtils;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import regions.Region;
import regions.RegionNode;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.util.SysUtils;

import location.GeoSettings;

public class GeoActivity extends BaseActivity implements GeoFragment.GeoSelectionListener {
    /**
     * The preferences manager serves as the store for the chosen city id.
     */
    public final GeoSettings geoRepository = services.getPreferencesManager();

    /**
     * Created in onCreate and filled only by suggestionCallbacks through swapCursor.
     */
    public CursorAdapter suggestionAdapter;

    /**
     * The loader builds a GeoCursorLoader from the query arguments. When the query was submitted
     * rather than typed, exactly one match finishes with that city and zero matches shows an error
     * toast. Any failure to read the result also shows the toast.
     */
    public final RegionLoaderCallbacks suggestionCallbacks = new RegionLoaderCallbacks(
        args -> new GeoCursorLoader(context, args),
        loaded -> {
            try {
                GeoCursorLoader.LoadResult result = (GeoCursorLoader.LoadResult) ((LoaderResult) loaded).get();
                suggestionAdapter.swapCursor(result.cursor);
                if (result.cityMatch) {
                    // Select matched cities automatically
                    if (suggestionAdapter.getCount() == 1) {
                        finishWithGeo((int) suggestionAdapter.getItemId(0), Region.Type.CITY);
                    }
                    // Show message if nothing was found
                    if (suggestionAdapter.getCount() == 0) {
                        showToast(R.string.city_find_city_empty_error);
                    }
                }
            } catch (Exception e) {
                showToast(R.string.city_find_city_empty_error);
            }
        }

    );

    /**
     * The three extras are read back by getGeoId, getGeoType and isRegionSelectable.
     */
    public static Intent createIntent(Context context, int geoId, Region.Type type, boolean regionSelectable) {
        return new Intent(context, GeoActivity.class)
            .putExtra("ru.drom.baza.android.app.extra.GEO_ID", geoId)
            .putExtra("ru.drom.baza.android.app.extra.GEO_TYPE", type)
            .putExtra("ru.drom.baza.android.app.extra.ENABLED", regionSelectable);
    }

    @Override
    public void onGeoSelected(RegionNode tapped, RegionNode current) {
        if (tapped == null || current == null) return;
        final Region selected = (Region) tapped.value;
        if (tapped.isLeaf() || (selected.id == ((Region) current.value).id && isRegionSelectable())) {
            finishWithGeo(selected.id, selected.type);
        } else {
            replaceFragment(R.id.content, new GeoFragment(selected.id, selected.type, isRegionSelectable()), true);
        }
    }

    public final int getGeoId() {
        return getIntent().getIntExtra("ru.drom.baza.android.app.extra.GEO_ID", 0);
    }

    public final Region.Type getGeoType() {
        return (Region.Type) getIntent().getSerializableExtra("ru.drom.baza.android.app.extra.GEO_TYPE");
    }

    public final boolean isRegionSelectable() {
        return getIntent().getBooleanExtra("ru.drom.baza.android.app.extra.ENABLED", false);
    }

    /**
     * Only CITY choices are written to the city preference, but every choice is returned to the
     * caller with RESULT_OK and then the screen closes.
     */
    public void finishWithGeo(int id, Region.Type type) {
        if (type == Region.Type.CITY) {
            geoRepository.setCityId(id);
        }
        Intent data = new Intent();
        data.putExtra("ru.drom.baza.android.app.extra.GEO_ID", id);
        data.putExtra("ru.drom.baza.android.app.extra.GEO_TYPE", type);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(BaseActivity.SIMPLE_LAYOUT);
        setFooterVisibility(View.GONE);
        // Columns 1 and 2 of the loader projection are shown in text1 and text2 of each suggestion
        // row.
        String[] from = new String[]{GeoCursorLoader.PROJECTION[1], GeoCursorLoader.PROJECTION[2]};
        int to[] = new int[]{R.id.text1, R.id.text2};
        suggestionAdapter = new SimpleCursorAdapter(this, R.layout.geo_suggestion, null, from, to, 0);
        // The first fragment is added only when the container is empty, so a recreated activity
        // does not get a second one.
        if (findFragment(R.id.content) == null) {
            addFragment(R.id.content, new GeoFragment(getGeoId(), getGeoType(), isRegionSelectable()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geo, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_geo_search).getActionView();
        if (searchView != null) {
            // Failures while wiring the searchable info are logged, and the suggestions still work
            // without it.
            try {
                SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (manager != null) {
                    searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
                }
            } catch (RuntimeException e) {
                SysUtils.logError(this, "Unable to set searchable", e);
            }
            searchView.setSuggestionsAdapter(suggestionAdapter);
            searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Selecting and clicking a suggestion both finish immediately with that row's id as a
            // CITY.
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    finishWithGeo((int) suggestionAdapter.getItemId(position), Region.Type.CITY);
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    finishWithGeo((int) suggestionAdapter.getItemId(position), Region.Type.CITY);
                    return true;
                }
            });
            searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Restarting the loader under the same id 7 replaces the previous query's
                        // loader, so only the latest text fills the suggestions. The false flag
                        // keeps auto-selection off while typing.
                        supportLoaderManager().restartLoader(
                            7,
                            GeoCursorLoader.forQuery(query, false),
                            suggestionCallbacks
                        );
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting passes true, which turns on auto-selection of a single match
                        // and the empty-result toast.
                        supportLoaderManager().restartLoader(
                            7,
                            GeoCursorLoader.forQuery(query, true),
                            suggestionCallbacks
                        );
                        UiUtils.hideKeyboard(searchView);
                        return true;
                    }
                }
            );
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels the selection and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackScreen(R.string.screen_opened_geo_select, this);
    }
}
