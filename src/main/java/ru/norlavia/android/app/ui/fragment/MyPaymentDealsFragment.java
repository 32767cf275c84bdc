/*
 * Shows deal pages as tabs, one web page per deal status, plus a set of per-tab counts that is
 * loaded separately. The static pages array feeds getItems, and newInstance stores the tab to
 * select in the fragment arguments. onViewCreated fills the optional teaser and starts the count
 * loader under R.id.loader_count_personal_deals. Both onRefresh and reloadCounts go back to that
 * same loader id, so a refresh also reloads the counts.
 */
package ru.norlavia.android.app.ui.fragment;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import core.mobile.app.base.model.filter.PageFilter;
import core.mobile.app.base.ui.loader.ResultLoaderCallbacks;
import core.mobile.app.base.ui.loader.result.LoaderResult;
import core.mobile.app.base.ui.util.ScreenUtils;

import ru.norlavia.android.app.R;

public class MyPaymentDealsFragment extends AbstractSearchableCountedWebPagerFragment {

    /**
     * Array order is the order getItems hands out. The first constructor argument is a separate
     * number that does not follow that order; the third entry carries 6. Each URL's type query
     * value repeats the entry's second argument, so change the two together.
     */
    public static final PageItem[] pages = {
            new PageItem(0, "dealCreated", "Неоплаченные", "https://market.example/personal/sold/bulletins?type=dealCreated", true),
            new PageItem(1, "dealPaid", "Оплаченные", "https://market.example/personal/sold/bulletins?type=dealPaid"),
            new PageItem(6, "dealInProgress", "В процессе", "https://market.example/personal/sold/bulletins?type=dealInProgress"),
            new PageItem(5, "dealGoodSent", "Отправленные", "https://market.example/personal/sold/bulletins?type=dealGoodSent"),
            new PageItem(7, "dealRefundRequest", "Запрошен возврат", "https://market.example/personal/sold/bulletins?type=dealRefundRequest"),
            new PageItem(8, "dealCreatedBySeller", "Выставленные счета", "https://market.example/personal/sold/bulletins?type=dealCreatedBySeller"),
            new PageItem(2, "dealFailed", "Непроданные", "https://market.example/personal/sold/bulletins?type=dealFailed"),
            new PageItem(3, "all", "Все", "https://market.example/personal/sold/bulletins?type=all", true),
    };

    /**
     * Создаёт фрагмент с указанием таба, который следует выбрать.
     *
     * @param selectedTab индекс таба, который должен быть выбран
     */
    public static MyPaymentDealsFragment newInstance(int selectedTab) {
        MyPaymentDealsFragment fragment = new MyPaymentDealsFragment();
        // getArguments() must already be non-null here, or putInt throws. Any reader of the value
        // must use the same "selectedTab" key.
        fragment.getArguments().putInt("selectedTab", selectedTab);
        return fragment;
    }

    @Override
    public void onRefresh() {
        // The base refresh runs first, then the counts are requested again, so the tab counts stay
        // in step with the reloaded pages.
        super.onRefresh();
        reloadCounts();
    }

    @Override
    public PageItem[] getItems() {
        return pages;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // teaser may be null, so it is configured only when present. Its button starts the intent
        // from intentFactory.createTeaserIntent().
        if (teaser != null) {
            teaser.image.setImageResource(R.drawable.teaser_bulletin);
            teaser.title.setText(R.string.teaser_title_my_deals);
            teaser.text.setText(R.string.teaser_text_my_deals);
            teaser.button.setText(R.string.teaser_button_my_deals);
            teaser.button.setOnClickListener(v -> startActivity(intentFactory.createTeaserIntent()));
        }

        // No args bundle is passed, because onCreateLoader ignores it and always builds the deals
        // count loader. countLoaderCallbacks is a field set during construction, so it is non-null
        // by the time this runs.
        getLoaderManager().initLoader(
                R.id.loader_count_personal_deals,
                null,
                countLoaderCallbacks
        );
    }

    @Override
    public boolean applySearch(String queryText) {
        // The search action is tracked on every call, before the base class handles the query, and
        // the base result is returned unchanged.
        analytics.trackAction(R.string.ga_action_my_deals_search);

        return super.applySearch(queryText);
    }

    public final void reloadCounts() {
        // This uses the same loader id that onViewCreated registered, so it targets the count
        // loader.
        notifyLoaderChanged(R.id.loader_count_personal_deals);
    }

    public final ResultLoaderCallbacks<PageFilter> countLoaderCallbacks = new ResultLoaderCallbacks<PageFilter>() {

        @Override
        public Loader<LoaderResult<PageFilter>> onCreateLoader(int id, Bundle args) {
            // Progress is shown as soon as a loader is created, and onLoadFinished hides it on
            // success.
            ScreenUtils.showProgress(getActivity());
            return component.loaders().dealsCountLoader();
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<PageFilter>> loader, LoaderResult<PageFilter> data) {
            try {
                // data.get() can throw for a failed load, and any exception here, including one
                // from showResult, goes to the catch. The third showError argument is true only
                // when getCurrentResult() is still null.
                showResult(data.get());
                ScreenUtils.hideProgress(getActivity());
            } catch (Exception e) {
                ScreenUtils.showError(
                        getActivity(), e, getCurrentResult() == null, clickListener
                );
            }
        }
    };
}
