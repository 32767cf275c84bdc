/*
 * A tabbed web pager over the user's bulletin pages with counters per tab. Tabs come from the
 * static table through getItems, and newInstance stores only the starting tab. onViewCreated fills
 * the teaser when the base created one and starts the count loader, whose result is passed to
 * applyFilter. refreshCounts also marks that loader changed so the counts are fetched again.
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

public class MyBulletinsFragment extends AbstractSearchableCountedWebPagerFragment {

    /**
     * Array order is tab order; the leading numbers are not indexes, for example the resume entry
     * carries 7 at index 2.
     */
    public static final PageItem[] tabs = {
            new PageItem(0, "actual", "Актуальные", "https://classifieds.example/personal/actual/bulletins", true),
            new PageItem(6, "job_response", "Отклики на вакансии", "https://classifieds.example/personal/job_response"),
            new PageItem(7, "resume", "Резюме", "https://classifieds.example/personal/resume"),
            new PageItem(1, "draft", "Черновики", "https://classifieds.example/personal/draft/bulletins"),
            new PageItem(2, "non_active", "Неактивные", "https://classifieds.example/personal/non_active/bulletins"),
            new PageItem(4, "archived", "Архив", "https://classifieds.example/personal/archived/bulletins"),
            new PageItem(5, "all", "Все", "https://classifieds.example/personal/all/bulletins", true),
    };

    /**
     * Only the starting tab goes into the arguments; tabs themselves always come from the static
     * table.
     */
    public static MyBulletinsFragment newInstance(int selectedTab) {
        Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);

        MyBulletinsFragment fragment = new MyBulletinsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public final ResultLoaderCallbacks<PageFilter> countCallbacks = new ResultLoaderCallbacks<PageFilter>() {
        @Override
        public Loader<LoaderResult<PageFilter>> onCreateLoader(int id, Bundle args) {
            // Progress is shown each time a new count loader is created and is hidden only after a
            // successful load.
            ScreenUtils.showProgress(MyBulletinsFragment.this.getActivity());

            return component.counters().bulletinsLoader();
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<PageFilter>> loader, LoaderResult<PageFilter> data) {
            try {
                applyFilter(data.get());

                ScreenUtils.hideProgress(getActivity());
            } catch (Exception error) {
                // The third argument is true only when no filter has been applied yet, that is
                // when the very first count load failed.
                ScreenUtils.showError(getActivity(), error, getFilter() == null, clickListener);
            }
        }
    };

    public final void refreshCount() {
        // Uses the same loader id registered in onViewCreated, so it targets the loader owned by
        // countCallbacks.
        notifyLoaderChanged(R.id.loader_count_personal_bulletins);
    }

    @Override
    public void refreshCounts() {
        // Base counts are refreshed first, then this screen's own counter.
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

        // The teaser is optional; its button opens the bulletin-creation screen.
        if (teaser != null) {
            teaser.image.setImageResource(R.drawable.teaser_bulletin);
            teaser.title.setText(R.string.teaser_title_my_bulletins);
            teaser.text.setText(R.string.teaser_text_my_bulletins);
            teaser.button.setText(R.string.teaser_button_my_bulletins);
            teaser.button.setOnClickListener(v -> startActivity(appServices.createBulletinIntent()));
        }

        // Started after super so the base views and teaser are already set up.
        getLoaderManager().initLoader(R.id.loader_count_personal_bulletins, null, countCallbacks);
    }

    @Override
    public boolean applySearch(String url) {
        // The search is tracked before delegating, whether or not the base accepts the url.
        tracker.trackAction(R.string.ga_action_my_bulletins_search);

        return super.applySearch(url);
    }
}
