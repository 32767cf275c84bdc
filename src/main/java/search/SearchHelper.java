/*
 * Calls run in order: the constructor, init with the screen's LoaderManager, then setupMenu from
 * the options menu. Each keystroke restarts one loader with the query; its job asks the suggest
 * repository, and toCursor turns the result into rows that onSuggestions swaps into the adapter.
 * Submitting collapses the view and passes the query to the listener. Clicking a suggestion
 * collapses it and opens the suggestion's URL through the URL factory. attach and updateUrl refill
 * the field from listener.getDirQuery once a page is shown.
 */
package search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;

import app.component.AppComponent;

import loaders.RegionLoaderCallbacks;

import results.LoaderResult;
import results.ResultLoader;

import regions.Region;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.SysUtils;

/**
 * The toolbar search of the directory screens: a SearchView (menu item action_search) that
 * suggests searches while typing, hands a submitted query to the screen and shows the query of
 * the page currently open.
 */
public class SearchHelper {
    public interface SearchListener {
        /**
         * The query of the page shown, or null.
         */
        String getDirQuery();

        boolean onQuerySubmitted(String query);

        default void onGeoSelected(int geoId, Region.Type type) {
        }
    }

    /**
     * One id per screen loader manager: restartLoader with the same id replaces the pending
     * lookup, so only the latest query's suggestions arrive.
     */
    public static final int LOADER_ID = 1;
    public static final String ARG_QUERY = "query";
    /**
     * CursorAdapter needs the "_id" column. The order matters too: onSuggestionClick reads the URL
     * at index 3.
     */
    public static final String[] COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA};

    public final Activity activity;
    public final SearchListener listener;
    public SimpleCursorAdapter adapter;
    public LoaderManager loaderManager;
    public MenuItem searchItem;
    public SearchView searchView;

    /**
     * Built once and reused by every restart. Each new loader reads its query from the args
     * bundle, or "" if the key is absent.
     */
    public final RegionLoaderCallbacks callbacks;

    public SearchHelper(Activity activity, SearchListener listener) {
        this.activity = activity;
        this.listener = listener;
        callbacks = new RegionLoaderCallbacks(
                args -> new ResultLoader<Cursor>(activity, null, null,
                        () -> toCursor(AppComponent.get().getSuggestRepository().suggest(args.getString(ARG_QUERY, "")))),
                result -> onSuggestions((LoaderResult) result));
    }

    public static Cursor toCursor(java.util.List<Suggestion> suggestions) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Row ids are positions 0 to n-1 in the repository's order.
        int id = 0;
        for (Suggestion suggestion : suggestions) {
            cursor.addRow(new Object[]{id++, suggestion.queryTitle, suggestion.directoryTitle, suggestion.url});
        }
        return cursor;
    }

    public void init(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    public void setupMenu(Menu menu) {
        searchItem = menu.findItem(R.id.action_search);
        // Without the menu item or its action view, searchView stays null; setup stops here, and
        // close and updateUrl do nothing.
        searchView = searchItem != null ? (SearchView) searchItem.getActionView() : null;
        if (searchView == null) {
            return;
        }
        // Made here, not in the constructor: screens create this helper before they have a context.
        adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_2, null,
                new String[]{COLUMNS[1], COLUMNS[2]}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        searchView.setSuggestionsAdapter(adapter);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Posted: the expanding SearchView empties its field after this listener.
                searchView.post(() -> searchView.setQuery(listener.getDirQuery(), false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse go ahead.
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The view is collapsed before the listener runs. The listener's return value
                // tells SearchView whether the submit was handled.
                close();
                return listener.onQuerySubmitted(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Before init there is no loader manager, so typing loads nothing.
                if (loaderManager != null) {
                    Bundle args = new Bundle();
                    args.putString(ARG_QUERY, query);
                    loaderManager.restartLoader(LOADER_ID, args, callbacks);
                }
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // False leaves selection by keyboard or trackball to SearchView's default
                // handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter returns its cursor moved to the clicked row; column 3 holds the
                // suggestion's URL.
                Cursor cursor = (Cursor) adapter.getItem(position);
                String url = cursor.getString(3);
                close();
                DeepLinks.start(activity, AppComponent.get().urlFactory().forUrl(url, null));
                return true;
            }
        });
    }

    public void onSuggestions(LoaderResult<Cursor> result) {
        // A load error is only logged; the result's data is still handed to the adapter.
        if (result.error != null) {
            SysUtils.logError(this, "Unable to load suggestions", result.error);
        }
        // Results that arrive before setupMenu has built the adapter are dropped.
        if (adapter != null) {
            // The replaced cursor is closed.
            adapter.changeCursor(result.data);
        }
    }

    /**
     * An ACTION_SEARCH intent (the system search) submits its query like the SearchView does.
     */
    public void handleIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        // An intent without the query extra is ignored.
        if (query != null) {
            close();
            listener.onQuerySubmitted(query);
        }
    }

    public void close() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    /**
     * The page is ready: an open SearchView the user is not typing in shows the page's query.
     */
    public void attach(EmbeddedWebFragment fragment) {
        updateUrl(fragment.getUrl());
    }

    public void onJsEvent(String event) {
        updateUrl(null);
    }

    public void updateUrl(String url) {
        // The field is left alone while collapsed or while it has focus, so text being typed is
        // never overwritten.
        if (searchView != null && searchItem.isActionViewExpanded() && !searchView.hasFocus()) {
            searchView.setQuery(listener.getDirQuery(), false);
        }
    }
}
