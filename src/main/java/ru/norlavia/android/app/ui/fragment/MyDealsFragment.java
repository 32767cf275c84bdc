/*
 * A tabbed web pager over the user's sold-deal pages, one tab per deal state, each page URL
 * differing only in its type query value. newInstance stores the starting tab, getItems returns
 * the static table, and onViewCreated sets up the optional teaser and starts the deal count
 * loader. Loaded counts go to applyFilter, and refreshCounts reloads them after the base refresh.
 * Searches are tracked and then handled by the base.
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

public class MyDealsFragment extends AbstractSearchableCountedWebPagerFragment {

    /**
     * Tab order is array order; the leading numbers skip around (failed is 2 at index 5), so they
     * cannot be used as positions.
     */
    public static final PageItem[] tabs = {
            new PageItem(0, "created", "Новые", "https://classifieds.example/personal/sold/bulletins?type=dealCreated", true),
            new PageItem(1, "paid", "Оплаченные", "https://classifieds.example/personal/sold/bulletins?type=dealPaid"),
            new PageItem(4, "not_sent", "Неотправленные", "https://classifieds.example/personal/sold/bulletins?type=dealGoodNotSent"),
            new PageItem(6, "progress", "В процессе", "https://classifieds.example/personal/sold/bulletins?type=dealInProgress"),
            new PageItem(5, "sent", "Отправленные", "https://classifieds.example/personal/sold/bulletins?type=dealGoodSent"),
            new PageItem(2, "failed", "Несостоявшиеся", "https://classifieds.example/personal/sold/bulletins?type=dealFailed"),
            new PageItem(3, "all", "Все", "https://classifieds.example/personal/sold/bulletins?type=all", true),
    };

    /**
     * Arguments are set before the fragment is attached, so the base can read the starting tab
     * when it is created.
     */
    public static MyDealsFragment newInstance(int selectedTab) {
        MyDealsFragment fragment = new MyDealsFragment();

        Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);
        fragment.setArguments(args);

        return fragment;
    }

    public final ResultLoaderCallbacks<PageFilter> countCallbacks = new ResultLoaderCallbacks<PageFilter>() {
        @Override
        public Loader<LoaderResult<PageFilter>> onCreateLoader(int id, Bundle args) {
            // Progress appears when a count loader is created and stays until a load succeeds or
            // an error is shown.
            ScreenUtils.showProgress(MyDealsFragment.this.getActivity());

            // The deal counters loader comes from the shared component, not from this fragment.
            return component.counters().dealsLoader();
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<PageFilter>> loader, LoaderResult<PageFilter> data) {
            try {
                applyFilter(data.get());

                ScreenUtils.hideProgress(getActivity());
            } catch (Exception error) {
                // Passing getFilter() == null makes the flag true only if no counts have ever been
                // applied on this screen.
                ScreenUtils.showError(getActivity(), error, getFilter() == null, clickListener);
            }
        }
    };

    public final void refreshCount() {
        // Same id as in onViewCreated, so the signal reaches countCallbacks' loader.
        notifyLoaderChanged(R.id.loader_count_personal_deals);
    }

    @Override
    public void refreshCounts() {
        // The base refresh runs before the deal counter is reloaded.
        super.refreshCounts();
        refreshCount();
    }

    @Override
    public PageItem[] getItems() {
        return tabs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The deal teaser also opens the bulletin-creation screen from its button.
        if (teaser != null) {
            teaser.image.setImageResource(R.drawable.teaser_bulletin);
            teaser.title.setText(R.string.teaser_title_my_deals);
            teaser.text.setText(R.string.teaser_text_my_deals);
            teaser.button.setText(R.string.teaser_button_my_deals);
            teaser.button.setOnClickListener(v -> startActivity(appServices.createBulletinIntent()));
        }

        // Registered after super so the teaser and base views exist first.
        getLoaderManager().initLoader(R.id.loader_count_personal_deals, null, countCallbacks);
    }

    @Override
    public boolean applySearch(String url) {
        // Tracked first; the base decides what the search does and what is returned.
        tracker.trackAction(R.string.ga_action_my_deals_search);

        return super.applySearch(url);
    }
}
