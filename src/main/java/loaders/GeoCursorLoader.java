/*
 * Loads city search suggestions. forQuery packs the query text and submit flag into a Bundle, and
 * the constructor's supplier reads them back, searches the app's location provider and copies each
 * Region into a MatrixCursor row. The result pairs that cursor with the submit flag.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import regions.Region;

import results.ResultLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.DeepLinks;

/**
 * Cities whose name matches the query, as a cursor for the search suggestions.
 */
public class GeoCursorLoader extends ResultLoader<GeoCursorLoader.LoadResult> {
    /**
     * Android's CursorAdapter requires the "_id" column. Rows follow this order: Region id, name
     * and parentName.
     */
    public static final String[] PROJECTION = {"_id", "name", "region"};
    public static final String EXTRA_QUERY = DeepLinks.PREFIX + ".extra.QUERY";
    public static final String EXTRA_SUBMIT = DeepLinks.PREFIX + ".extra.SUBMIT";

    public static class LoadResult {
        public final Cursor cursor;
        /**
         * True when the query was submitted, so the caller should pick or report a city.
         */
        public final boolean cityMatch;

        public LoadResult(Cursor cursor, boolean cityMatch) {
            this.cursor = cursor;
            this.cityMatch = cityMatch;
        }
    }

    public static Bundle forQuery(String query, boolean submit) {
        Bundle args = new Bundle();
        args.putString(EXTRA_QUERY, query);
        args.putBoolean(EXTRA_SUBMIT, submit);
        return args;
    }

    public GeoCursorLoader(Context context, Bundle args) {
        super(context, null, null, () -> {
            String query = args.getString(EXTRA_QUERY);
            MatrixCursor cursor = new MatrixCursor(PROJECTION);
            // An empty query matches nothing; the API is not asked.
            if (query != null && !query.trim().isEmpty()) {
                // The provider is reached through App.getInstance(), not through the given
                // context.
                for (Region city : App.getInstance().getComponent().getLocationProvider().search(query)) {
                    cursor.addRow(new Object[]{city.id, city.name, city.parentName});
                }
            }
            // The submit flag is returned even with an empty cursor, e.g. submitting "  " gives no
            // rows with cityMatch true.
            return new LoadResult(cursor, args.getBoolean(EXTRA_SUBMIT));
        });
    }
}
