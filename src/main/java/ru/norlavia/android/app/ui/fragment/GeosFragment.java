/*
 * Shows one level of a geographic tree as a list and reports the tapped node to the host activity.
 * onCreate reads the level id, type and enabled flag from the arguments and may seed the history
 * storage with the saved city. onViewCreated builds the adapter and starts the tree loader; on the
 * root level it also starts a history loader that feeds stored cities into the same adapter. When
 * the tree arrives, its children become the items, optionally headed by an entry for the loaded
 * node itself, and the activity title is set from that node.
 */
package ru.norlavia.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;

import base.android.app.core.data.geo.Geo;
import base.android.app.core.data.geo.GeoNode;
import base.android.app.core.data.storage.GeoHistoryStorage;
import base.android.app.core.data.storage.GeoSettings;
import base.android.app.core.ui.adapter.GeoAdapter;
import base.android.app.core.ui.loader.GeoHistoryLoader;
import base.android.app.core.ui.loader.GeoTreeLoader;
import base.android.app.core.ui.loader.ResultLoaderCallbacks;
import base.android.app.core.ui.loader.result.LoaderResult;
import base.android.app.core.ui.screen.ScreenUtils;
import base.android.app.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;

public class GeosFragment extends BaseListFragment {

    /**
     * Created in onViewCreated, so it is null before the view exists; both loader callbacks write
     * into it.
     */
    public GeoAdapter adapter;

    public int geoId;

    @Nullable
    public Geo.Type geoType;

    public boolean enabled;

    /**
     * Node returned by the last successful tree load; null until then. It is sent as the parent of
     * every tapped item.
     */
    public GeoNode geo;

    /**
     * Both are taken from component while the fragment is being constructed.
     */
    public final GeoSettings geoSettings = component.geoSettings();
    public final GeoHistoryStorage geoStorage = component.storages().geoHistory();

    public GeosFragment() {
    }

    @SuppressLint("ValidFragment")
    public GeosFragment(int geoId, Geo.Type geoType, boolean enabled) {
        final Bundle args = getArguments();

        args.putInt("ru.drom.baza.android.app.extra.GEO_ID", geoId);
        args.putSerializable("ru.drom.baza.android.app.extra.GEO_TYPE", geoType);
        args.putBoolean("ru.drom.baza.android.app.extra.ENABLED", enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        geoId = arguments.getInt("ru.drom.baza.android.app.extra.GEO_ID");
        geoType = (Geo.Type) arguments.getSerializable("ru.drom.baza.android.app.extra.GEO_TYPE");
        enabled = arguments.getBoolean("ru.drom.baza.android.app.extra.ENABLED");

        // Only when settings hold an id other than -1 of type CITY and the history is empty, so
        // the stored id is added once and later visits do not duplicate it.
        if (geoSettings.getGeoId() != -1
                && geoSettings.getGeoType() == Geo.Type.CITY
                && geoStorage.isEmpty()) {
            geoStorage.add(geoSettings.getGeoId());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The listener is looked up on the activity at tap time; it receives the tapped adapter
        // item and the currently loaded node of this level.
        SysUtils.withListener(OnGeoSelectedListener.class, getActivity(), listener ->
                listener.onGeoSelected(adapter.getItem(position), geo));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScreenUtils.setupList(getListView());

        adapter = new GeoAdapter(view.getContext());
        setListAdapter(adapter);

        // initLoader reuses an existing loader with this id, so onCreateLoader, and the progress
        // it shows, runs only when no such loader exists yet.
        getLoaderManager().initLoader(R.id.loader_geo_tree, null, treeCallbacks);

        // A null type is loaded as ROOT by the tree loader but does not match here, so in that
        // case no history is loaded.
        if (geoType == Geo.Type.ROOT)
            getLoaderManager().initLoader(R.id.loader_geo_nodes, null, historyCallbacks);
    }

    public final ResultLoaderCallbacks<List<GeoNode>> historyCallbacks = new ResultLoaderCallbacks<List<GeoNode>>() {
        @Override
        public Loader<LoaderResult<List<GeoNode>>> onCreateLoader(int id, Bundle args) {
            // The loader gets the ids stored at the moment it is created; ids added later are not
            // seen until a new loader is made.
            return new GeoHistoryLoader(app, Geo.Type.CITY, geoStorage.getAll());
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<List<GeoNode>>> loader, LoaderResult<List<GeoNode>> data) {
            // A failed history load is only logged; the tree items already in the adapter stay as
            // they are.
            try {
                adapter.setHistory(data.get());
            } catch (Exception error) {
                SysUtils.logError(GeosFragment.class.getSimpleName(), "Unable to set geo history", error);
            }
        }
    };

    public final ResultLoaderCallbacks<GeoNode> treeCallbacks = new ResultLoaderCallbacks<GeoNode>() {
        @Override
        public Loader<LoaderResult<GeoNode>> onCreateLoader(int id, Bundle args) {
            ScreenUtils.showProgress(getActivity());

            // Null type falls back to ROOT with the given id.
            return new GeoTreeLoader(app, (geoType == null) ? Geo.Type.ROOT : geoType, geoId);
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<GeoNode>> loader, LoaderResult<GeoNode> data) {
            try {
                List<GeoNode> geos;

                geo = data.get();
                // Children may be null; an empty list keeps the adapter calls below uniform.
                if (geo.children != null)
                    geos = geo.children.toList();
                else
                    geos = new ArrayList<>(0);

                // Добавим отображение выбора родительского узла, если только не одно узел на уровне он
                // всегда один, но кроме узлов верхнего уровня (федеральные округа)
                if (enabled && ((Geo) geo.value).type != Geo.Type.FEDERAL) {
                    // On the root level the parent entry is labelled with the node name under the
                    // geo_federals heading; on other levels it uses geo_select_region under the
                    // geos heading.
                    adapter.setItemsWithParent(geos, geo,
                            ((Geo) geo.value).type == Geo.Type.ROOT ? ((Geo) geo.value).name : getString(R.string.geo_select_region),
                            ((Geo) geo.value).type == Geo.Type.ROOT ? getString(R.string.geo_federals) : getString(R.string.geos));
                } else {
                    adapter.setItems(geos);
                }

                // Отобразим выбранный узел в заголовке
                if ((((Geo) geo.value).id != 0) && !StringUtils.isEmpty(((Geo) geo.value).name)) {
                    getActivity().setTitle(((Geo) geo.value).name);
                } else {
                    getActivity().setTitle(R.string.title_activity_geo);
                }

                // Progress is hidden only on success; on failure the error view replaces it.
                ScreenUtils.hideProgress(getActivity());
            } catch (Exception error) {
                // The retry restarts the tree loader, so onCreateLoader runs again, shows progress
                // and builds a fresh GeoTreeLoader from the current fields.
                ScreenUtils.showError(getActivity(), error, true, v ->
                        GeosFragment.this.getLoaderManager()
                                .restartLoader(R.id.loader_geo_tree, null, treeCallbacks));
            }
        }
    };

    /**
     * Implemented by the host activity; parent is the node whose children are listed.
     */
    public interface OnGeoSelectedListener {

        void onGeoSelected(GeoNode geo, GeoNode parent);
    }
}
