/*
 * Shows two web tabs keyed unreadDialogs and unreadNotifications and keeps the app's counters
 * current from their responses. onViewCreated sets a teaser without a button and starts the unread
 * loader; when the base reports ready, initUnreadLoader passes the same loader id to
 * initTabsLoader. Each response goes to the base class first and then to the app counters. A
 * failure shows an error that is told whether any response has arrived yet.
 */
package app.fragments;

import loaders.RegionLoaderCallbacks;

import personal.TabsResponse;

import results.LoaderResult;

import screens.LoadingState;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.TabbedWebFragment;
import ru.norlavia.android.app.util.SysUtils;

public class MessagingFragment extends TabbedWebFragment {
   public static final TabbedWebFragment.Tab[] TABS = {
         new TabbedWebFragment.Tab(0, "unreadDialogs", "Сообщения", "https://board.example/personal/messaging", true),
         new TabbedWebFragment.Tab(1, "unreadNotifications", "События", "https://board.example/personal/notifications", true)};
   /**
    * A field initializer, so the callbacks exist before onViewCreated starts the loader; results
    * are routed to the static onResult.
    */
   public final RegionLoaderCallbacks unreadCallbacks = new RegionLoaderCallbacks(args -> createLoader(this, args),
         result -> onResult(this, (LoaderResult) result));

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      if (this.teaser != null) {
         this.teaser.image.setImageResource(R.drawable.teaser_message);
         this.teaser.title.setText(R.string.teaser_title_my_messages);
         this.teaser.text.setText(R.string.teaser_text_my_messages);
         this.teaser.button.setVisibility(View.GONE);
      }
      // The same loader id is used by initUnreadLoader, so both calls refer to one loader.
      this.loaderManager().initLoader(R.id.loader_count_unread, null, this.unreadCallbacks);
   }

   @Override
   public void onResponse(TabsResponse response) {
      super.onResponse(response);
      // Counters are updated only after the base class has handled the response.
      SysUtils.updateCounters(this.app, response.getCounters());
   }

   private void initUnreadLoader() {
      this.initTabsLoader(R.id.loader_count_unread);
   }

   @Override
   public TabbedWebFragment.Tab[] getTabs() {
      return TABS;
   }

   /**
    * The bundle is unused; the loader comes from the notifications store.
    */
   public static Loader createLoader(MessagingFragment fragment, Bundle args) {
      return fragment.component.getNotificationsStore().createUnreadLoader();
   }

   /**
    * getResponse() == null holds only until the first successful response, so later failures pass
    * false to showError.
    */
   public static void onResult(MessagingFragment fragment, LoaderResult result) {
      try {
         fragment.onResponse((TabsResponse) result.get());
         LoadingState.showContent(fragment.getActivity());
      } catch (Exception e) {
         LoadingState.showError(fragment.getActivity(), e, fragment.getResponse() == null, fragment.retryListener);
      }
   }

   /**
    * Stores selectedTab in a fresh arguments bundle on a new instance.
    */
   public static MessagingFragment newInstance(int selectedTab) {
      Bundle args = new Bundle();
      args.putInt("selectedTab", selectedTab);
      MessagingFragment fragment = new MessagingFragment();
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public boolean hasSearch() {
      // Search is turned off for this screen, unlike the SearchableWebFragment subclasses.
      return false;
   }

   @Override
   public void onReady() {
      super.onReady();
      // The tabs loader is started only after the base class reports ready.
      this.initUnreadLoader();
   }
}
