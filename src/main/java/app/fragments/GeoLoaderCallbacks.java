/*
 * Loads a region tree node for a GeoFragment and fills the fragment's list with that node's
 * children. onCreateLoader shows progress and builds a GeoLoader from the fragment's geo type
 * (ROOT when none is set) and id. onResult stores the node in the fragment, walks down through
 * single-child levels, chooses grouped or plain items, and sets the activity title. Any failure
 * shows an error whose retry restarts the same loader with the fragment's callbacks.
 */
package app.fragments;

import loaders.GeoLoader;
import loaders.LoaderCallbacks;

import regions.Region;
import regions.RegionNode;

import results.LoaderResult;

import screens.LoadingState;

import tree.TreeNode;

import android.os.Bundle;

import androidx.loader.content.Loader;

import java.util.List;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.StringUtils;

public class GeoLoaderCallbacks extends LoaderCallbacks {
    public final GeoFragment geoFragment;

    @Override
    public Loader onCreateLoader(
            int id, Bundle args) {
        LoadingState.showProgress(geoFragment.getActivity());
        return (
                new GeoLoader(GeoFragment.getApp(geoFragment), GeoFragment.getGeoType(geoFragment) != null ? GeoFragment.getGeoType(geoFragment) : Region.Type.ROOT,
                        GeoFragment.getGeoId(geoFragment)));
    }

    // Descends through nodes that have exactly one child
    public final RegionNode unwrapSingleChild(RegionNode original) {
        List children = original.children;
        return (children != null && children.size() == 1 ) ? this.unwrapSingleChild((RegionNode)children.get(0)) : original;
    }

    @Override
    public void onResult(LoaderResult result) {
        try {
            GeoFragment.setSelectedGeo(geoFragment, (RegionNode)result.get());
            // selectedGeo keeps the node actually loaded even when subGeo lies deeper; the labels
            // and the title are taken from selectedGeo.
            TreeNode subGeo = unwrapSingleChild(GeoFragment.getSelectedGeo(geoFragment));
            // Grouped items need the fragment enabled and a loaded node that is not FEDERAL; the
            // first label is the node's name at ROOT and a generic prompt otherwise, the second
            // depends on whether subGeo is still ROOT.
            if (GeoFragment.isEnabled(geoFragment)
                    && ((Region)GeoFragment.getSelectedGeo(geoFragment).value).type != Region.Type.FEDERAL) {
                GeoFragment.getAdapter(geoFragment).setGroupedItems(subGeo.children, GeoFragment.getSelectedGeo(geoFragment),
                        ((Region)GeoFragment.getSelectedGeo(geoFragment).value).type == Region.Type.ROOT
                                ? ((Region)GeoFragment.getSelectedGeo(geoFragment).value).name
                                : geoFragment.getString(R.string.geo_select_region),
                        ((Region)subGeo.value).type == Region.Type.ROOT
                                ? geoFragment.getString(R.string.geo_federals)
                                : geoFragment.getString(R.string.geos));
            } else {
                GeoFragment.getAdapter(this.geoFragment).setItems(subGeo.children);
            }
            // An id of 0 or an empty name falls back to the generic geo screen title.
            if (((Region)GeoFragment.getSelectedGeo(this.geoFragment).value).id != 0 &&
                    !StringUtils.isEmpty(((Region)GeoFragment.getSelectedGeo(this.geoFragment).value).name)) {
                geoFragment.getActivity().setTitle(((Region)GeoFragment.getSelectedGeo(this.geoFragment).value).name);
            }
            else {
                geoFragment.getActivity().setTitle(R.string.title_activity_geo);
            }
            LoadingState.showContent(this.geoFragment.getActivity());
        }
        catch (Exception e) {
            // The retry uses restartLoader rather than initLoader, so a new GeoLoader is created
            // instead of the failed result being delivered again.
            LoadingState.showError(this.geoFragment.getActivity(), e, true,
                    (view) -> geoFragment.loaderManager().restartLoader(R.id.loader_geo_tree, null, GeoFragment.getGeoCallbacks(geoFragment)));
        }
    }

    public GeoLoaderCallbacks(GeoFragment geoFragment) {
        super();
        this.geoFragment = geoFragment;
    }
}
