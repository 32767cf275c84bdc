/*
 * Lists the regions under one node of a region tree and reports a tapped item to the hosting
 * activity. onCreate reads the geo id, type and enabled flag from the arguments. onViewCreated
 * creates the adapter and then starts the tree loader and, for the root type only, a history
 * loader. GeoLoaderCallbacks fills the adapter and selectedGeo through the static accessors, and
 * onHistoryLoaded adds history to the same adapter, which is why the adapter is created before
 * either loader starts.
 */
package app.fragments;

import adapters.GeoAdapter;

import loaders.GeoHistoryLoader;
import loaders.LoaderCallbacks;
import loaders.RegionLoaderCallbacks;

import location.GeoSettings;
import location.GeoStorage;

import regions.Region;
import regions.RegionNode;

import results.LoaderResult;

import screens.LoadingState;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.Loader;

import java.util.List;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;

public class GeoFragment extends BaseListFragment {
   public int geoId;
   public Region.Type geoType;
   public boolean enabled;
   public GeoAdapter adapter;
   /**
    * Node delivered by the tree loader; null until GeoLoaderCallbacks.onResult runs, and passed as
    * the screen geo on each click.
    */
   public RegionNode selectedGeo;
   public final GeoStorage geoStorage;
   public final GeoSettings preferences;
   public final RegionLoaderCallbacks historyCallbacks;
   public final LoaderCallbacks geoCallbacks;

   /**
    * Storage, preferences and both callback objects are created once per instance, so a retry that
    * restarts the tree loader reuses the same callbacks.
    */
   public GeoFragment() {
      super();
      this.geoStorage = component.getGeoStorage();
      this.preferences = component.getPreferencesManager();
      this.historyCallbacks = new RegionLoaderCallbacks(args -> createHistoryLoader(this, args),
            result -> onHistoryLoaded(this, (LoaderResult) result));
      this.geoCallbacks = new GeoLoaderCallbacks(this);
   }

   /**
    * Static accessors used by GeoLoaderCallbacks to read and write this fragment's state.
    */
   public static GeoAdapter getAdapter(GeoFragment geoFragment) {
      return geoFragment.adapter;
   }

   public static int getGeoId(GeoFragment geoFragment) {
      return geoFragment.geoId;
   }

   public static LoaderCallbacks getGeoCallbacks(GeoFragment geoFragment) {
      return geoFragment.geoCallbacks;
   }

   public static Region.Type getGeoType(GeoFragment geoFragment) {
      return geoFragment.geoType;
   }

   public static RegionNode getSelectedGeo(GeoFragment geoFragment) {
      return geoFragment.selectedGeo;
   }

   public static boolean isEnabled(GeoFragment geoFragment) {
      return geoFragment.enabled;
   }

   public static void setSelectedGeo(GeoFragment geoFragment, RegionNode selectedGeo) {
      geoFragment.selectedGeo = selectedGeo;
   }

   public static App getApp(GeoFragment geoFragment) {
      return geoFragment.app;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      this.geoId = arguments.getInt("ru.drom.baza.android.app.extra.GEO_ID");
      this.geoType = (Region.Type) arguments.getSerializable("ru.drom.baza.android.app.extra.GEO_TYPE");
      this.enabled = arguments.getBoolean("ru.drom.baza.android.app.extra.ENABLED");
      // When the stored geo is a city (id other than -1) and the preferences still need a city,
      // the stored id is copied into the preferences; createHistoryLoader later reads that city
      // id.
      if (this.geoStorage.getGeoId() != -1 && this.geoStorage.getGeoType() == Region.Type.CITY) {
         if (this.preferences.needsCity()) {
            this.preferences.setCityId(this.geoStorage.getGeoId());
         }
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      LoadingState.setupList(this.getListView());
      this.adapter = new GeoAdapter(view.getContext());
      this.setListAdapter(this.adapter);
      // With a fixed loader id, initLoader on a recreated view reconnects to the existing loader
      // and its last result instead of starting a new load.
      this.loaderManager().initLoader(R.id.loader_geo_tree, null, this.geoCallbacks);
      // History is only loaded for the root of the tree.
      if (this.geoType == Region.Type.ROOT) {
         this.loaderManager().initLoader(R.id.loader_geo_nodes, null, this.historyCallbacks);
      }
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      // Passes the tapped adapter item together with the node this screen currently shows.
      SysUtils.ifInstanceOf(GeoSelectionListener.class, this.getActivity(),
            listener -> listener.onGeoSelected(adapter.getItem(position), selectedGeo));
   }

   public GeoFragment(int geoId, Region.Type geoType, boolean enabled) {
      this();
      Bundle arguments = this.getArguments();

      arguments.putInt("ru.drom.baza.android.app.extra.GEO_ID", geoId);
      arguments.putSerializable("ru.drom.baza.android.app.extra.GEO_TYPE", geoType);
      arguments.putBoolean("ru.drom.baza.android.app.extra.ENABLED", enabled);
   }

   /**
    * A failure from result.get() or setHistory is logged and otherwise ignored, so the list stays
    * as the tree loader filled it.
    */
   public static void onHistoryLoaded(GeoFragment geoFragment, LoaderResult result) {
      try {
         geoFragment.adapter.setHistory((List) result.get());
      } catch (Exception e) {
         SysUtils.logError(GeoFragment.class.getSimpleName(), "Unable to set geo history", e);
      }
   }

   /**
    * The bundle is not used; the loader requests CITY history for the city id held in the
    * preferences when the loader is created.
    */
   public static Loader createHistoryLoader(GeoFragment geoFragment, Bundle bundle) {
      return new GeoHistoryLoader(geoFragment.app, Region.Type.CITY,
              geoFragment.preferences.getCityId());
   }

   /**
    * Implemented by the host activity: item is the tapped node, screenGeo the node whose children
    * are listed.
    */
   public interface GeoSelectionListener {
      void onGeoSelected(RegionNode item, RegionNode screenGeo);
   }
}
