/*
 * A two-tab web pager for dialogs and notifications whose counters also drive the application
 * badge. newInstance stores the starting tab, getItems returns the static table and
 * isShowingAllPages is turned off. onViewCreated shows the teaser without a button and starts the
 * unread count loader. Each count result goes through applyFilter, which after the base update
 * writes the unread total to the badge.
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
import ru.norlavia.android.app.util.SysUtils;

public class MyMessagesFragment extends AbstractCountedWebPagerFragment {

    /**
     * Tab order is array order; both entries pass true as the last argument.
     */
    public static final PageItem[] tabs = {
            new PageItem(0, "unreadDialogs", "Сообщения", "https://classifieds.example/personal/messaging", true),
            new PageItem(1, "unreadNotifications", "События", "https://classifieds.example/personal/notifications", true),
    };

    /**
     * Only the starting tab goes into the arguments.
     */
    public static MyMessagesFragment newInstance(int selectedTab) {
        Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);

        MyMessagesFragment fragment = new MyMessagesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public final ResultLoaderCallbacks<PageFilter> countCallbacks = new ResultLoaderCallbacks<PageFilter>() {
        @Override
        public Loader<LoaderResult<PageFilter>> onCreateLoader(int id, Bundle args) {
            // Unlike the other counted screens, no progress is shown when this loader is created.
            return component.messageCounters().unreadLoader();
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult<PageFilter>> loader, LoaderResult<PageFilter> data) {
            try {
                applyFilter(data.get());

                ScreenUtils.hideProgress(getActivity());
            } catch (Exception error) {
                // The flag is true only when no counts have been applied yet.
                ScreenUtils.showError(getActivity(), error, getFilter() == null, clickListener);
            }
        }
    };

    @Override
    public void refreshCounts() {
        // Base refresh first, then the unread counter.
        super.refreshCounts();
        refreshCount();
    }

    public final void refreshCount() {
        // Same loader id as in onViewCreated, so countCallbacks' loader is the one signalled.
        notifyLoaderChanged(R.id.loader_count_unread);
    }

    @Override
    public PageItem[] getItems() {
        return tabs;
    }

    @Override
    public boolean isShowingAllPages() {
        // Always false here, whatever the base returns.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (teaser != null) {
            teaser.image.setImageResource(R.drawable.teaser_message);
            teaser.title.setText(R.string.teaser_title_my_messages);
            teaser.text.setText(R.string.teaser_text_my_messages);
            // The messages teaser has no action, so its button is removed from the layout.
            teaser.button.setVisibility(View.GONE);
        }

        getLoaderManager().initLoader(R.id.loader_count_unread, null, countCallbacks);
    }

    @Override
    public void applyFilter(PageFilter count) {
        // Each successful count load from countCallbacks passes here, so the base update and the
        // badge stay in step.
        super.applyFilter(count);
        SysUtils.updateBadge(app, count.getUnreadCount());
    }
}
