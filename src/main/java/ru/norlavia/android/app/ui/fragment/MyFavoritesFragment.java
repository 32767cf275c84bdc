/*
 * A tabbed web pager over bookmarks, bids, purchases and saved searches, with counters from the
 * favorites loader. newInstance stores the starting tab and getItems returns the static table.
 * onViewCreated fills the optional teaser, whose button opens search, and starts the count loader.
 * Counts go to applyFilter, and refreshCounts reloads them after the base refresh.
 */
package ru.norlavia.android.app.ui.fragment;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import base.android.app.core.data.counts.PageFilter;
import base.android.app.core.ui.loader.ResultLoaderCallbacks;
import base.android.app.core.ui.loader.result.LoaderResult;
import base.android.app.core.ui.screen.ScreenUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.AbstractCountedWebPagerFragment;

public class MyFavoritesFragment extends AbstractCountedWebPagerFragment {

    /**
     * Only the bids tab passes false explicitly as the last argument; the order here is display
     * order, not the leading numbers.
     */
    public static final PageItem[] tabs = {
            new PageItem(0, "bookmarks", "Избранное", "https://classifieds.example/personal/bookmark", true),
            new PageItem(3, "bids", "Ставки", "https://classifieds.example/personal/bids", false),
            new PageItem(1, "buyings", "Покупки", "https://classifieds.example/personal/buyings", true),
            new PageItem(2, "searches", "Подписки", "https://classifieds.example/personal/searches", true),
    };

    /**
     * Only the starting tab is stored in the arguments.
     */
    public static MyFavoritesFragment newInstance(int selectedTab) {
        Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);

        MyFavoritesFragment fragment = new MyFavoritesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public final ResultLoaderCallbacks<PageFilter> countCallbacks = new ResultLoaderCallbacks<PageFilter>() {
        @Override
        public Loader<LoaderResult<PageFilter>> onCreateLoader(int id, Bundle args) {
            // Progress is shown on loader creation and hidden after a successful count load.
            ScreenUtils.showProgress(MyFavoritesFragment.this.getActivity());

            return component.counters().favoritesLoader();
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<PageFilter>> loader, LoaderResult<PageFilter> data) {
            try {
                applyFilter(data.get());

                ScreenUtils.hideProgress(getActivity());
            } catch (Exception error) {
                // The flag is true only when no filter was applied before the failure.
                ScreenUtils.showError(getActivity(), error, getFilter() == null, clickListener);
            }
        }
    };

    @Override
    public void refreshCounts() {
        // Base refresh first, then the favorites counter.
        super.refreshCounts();
        refreshCount();
    }

    public final void refreshCount() {
        // Matches the loader id registered in onViewCreated.
        notifyLoaderChanged(R.id.loader_count_favorites);
    }

    @Override
    public PageItem[] getItems() {
        return tabs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (teaser != null) {
            teaser.image.setImageResource(R.drawable.teaser_favorites);
            teaser.title.setText(R.string.teaser_title_my_favorites);
            teaser.text.setText(R.string.teaser_text_my_favorites);
            teaser.button.setText(R.string.teaser_button_my_favorites);
            // The favorites teaser leads to search instead of bulletin creation.
            teaser.button.setOnClickListener(v -> startActivity(appServices.createSearchIntent()));
        }

        getLoaderManager().initLoader(R.id.loader_count_favorites, null, countCallbacks);
    }
}
