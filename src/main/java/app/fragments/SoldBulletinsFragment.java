/*
 * Lists the user's sold bulletins as searchable web tabs, one per deal state plus an all tab, and
 * keeps their counts current through the sold loader. onViewCreated sets a teaser whose button
 * opens the new-bulletin screen and starts the loader; onReady passes the same id,
 * loader_count_personal_deals, to initTabsLoader. createLoader shows progress, onResult hands the
 * response to the base or shows an error, and search records an analytics event before delegating.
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

public class SoldBulletinsFragment extends SearchableWebFragment {
   /**
    * Every URL points to the same sold list and differs only in the type query value, which equals
    * the tab key; ids run 0, 1, 6, 5, 7, 8, 2, 3 rather than in array order, and only the first
    * and last tabs pass true.
    */
   public static final TabbedWebFragment.Tab[] TABS;
   /**
    * A field initializer, so the callbacks exist before onViewCreated starts the loader.
    */
   public final RegionLoaderCallbacks loaderCallbacks = new RegionLoaderCallbacks(args -> createLoader(this, args),
         result -> onResult(this, (LoaderResult) result));

   /**
    * The bundle is ignored; progress is shown each time the loader is created.
    */
   public static Loader createLoader(SoldBulletinsFragment fragment, Bundle args) {
      LoadingState.showProgress(fragment.getActivity());
      return fragment.component.getUserStore().createSoldLoader();
   }

   /**
    * getResponse() == null holds only before the first successful response, so later failures pass
    * false to showError.
    */
   public static void onResult(SoldBulletinsFragment fragment, LoaderResult result) {
      try {
         fragment.onResponse((TabsResponse) result.get());
         LoadingState.showContent(fragment.getActivity());
      } catch (Exception e) {
         LoadingState.showError(fragment.getActivity(), e, fragment.getResponse() == null, fragment.retryListener);
      }
   }

   /**
    * Writes selectedTab into the arguments bundle of the new instance.
    */
   public static SoldBulletinsFragment newInstance(int selectedTab) {
      SoldBulletinsFragment fragment = new SoldBulletinsFragment();
      fragment.getArguments().putInt("selectedTab", selectedTab);
      return fragment;
   }

   private void initDealsLoader() {
      this.initTabsLoader(R.id.loader_count_personal_deals);
   }

   @Override
   public void onReady() {
      super.onReady();
      this.initDealsLoader();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      if (this.teaser != null) {
         this.teaser.image.setImageResource(R.drawable.teaser_bulletin);
         this.teaser.title.setText(R.string.teaser_title_my_deals);
         this.teaser.text.setText(R.string.teaser_text_my_deals);
         this.teaser.button.setText(R.string.teaser_button_my_deals);
         this.teaser.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
               SoldBulletinsFragment.this.startActivity(SoldBulletinsFragment.this.intents.newBulletinIntent());
            }
         });
      }
      // Uses the same id as initDealsLoader, so both calls refer to one loader.
      this.loaderManager().initLoader(R.id.loader_count_personal_deals, null, this.loaderCallbacks);
   }

   @Override
   public TabbedWebFragment.Tab[] getTabs() {
      return TABS;
   }

   @Override
   public boolean search(String query) {
      // The event is tracked even when the base search returns false.
      this.analytics.track(R.string.ga_action_my_deals_search);
      return super.search(query);
   }

   static {
      TABS = new TabbedWebFragment.Tab[]{
            new TabbedWebFragment.Tab(0, "dealCreated", "Неоплаченные", "https://board.example/personal/sold/bulletins?type=dealCreated", true),
            new TabbedWebFragment.Tab(1, "dealPaid", "Оплаченные", "https://board.example/personal/sold/bulletins?type=dealPaid"),
            new TabbedWebFragment.Tab(6, "dealInProgress", "В процессе", "https://board.example/personal/sold/bulletins?type=dealInProgress"),
            new TabbedWebFragment.Tab(5, "dealGoodSent", "Отправленные", "https://board.example/personal/sold/bulletins?type=dealGoodSent"),
            new TabbedWebFragment.Tab(7, "dealRefundRequest", "Запрошен возврат", "https://board.example/personal/sold/bulletins?type=dealRefundRequest"),
            new TabbedWebFragment.Tab(8, "dealCreatedBySeller", "Выставленные счета", "https://board.example/personal/sold/bulletins?type=dealCreatedBySeller"),
            new TabbedWebFragment.Tab(2, "dealFailed", "Непроданные", "https://board.example/personal/sold/bulletins?type=dealFailed"),
            new TabbedWebFragment.Tab(3, "all", "Все", "https://board.example/personal/sold/bulletins?type=all", true)
      };
   }
}
