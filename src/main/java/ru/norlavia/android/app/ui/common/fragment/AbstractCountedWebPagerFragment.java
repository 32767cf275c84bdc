/*
 * Shows a tabbed pager of embedded web pages whose tabs are built from the PageItems a subclass
 * supplies, filtered and labelled by a PageFilter of per-key counts. onCreateView keeps references
 * to the pager, tabs and teaser but leaves the root hidden. applyFilter then either shows the
 * teaser when nothing matches, or builds the filtered item list, installs a fresh
 * CountedPagerAdapter, links the tabs, selects a page and reveals the view. The adapter records
 * live page fragments by position so reload and back navigation reach the current page, and on
 * each page change it writes the selected item's index back into the arguments as "selectedTab".
 * updateTabMode runs again on resume, on configuration change and after every filter.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import shared.android.app.core.domain.filter.PageFilter;
import shared.android.app.core.ui.screen.ScreenUtils;
import shared.android.app.core.ui.web.controls.WebPageControls;
import shared.android.app.core.ui.web.controls.WebPageNavigation;
import shared.android.app.core.util.WebPageOptions;

import java.util.ArrayList;
import java.util.List;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.ui.view.TeaserView;
import ru.norlavia.android.app.util.SysUtils;

public abstract class AbstractCountedWebPagerFragment extends BaseFragment implements WebPageControls, WebPageNavigation {

    /**
     * Set in onCreateView and cleared in onDestroyView, so every user checks it for null.
     */
    @Nullable
    public ViewPager pager;

    @Nullable
    public TabLayout tabLayout;

    @Nullable
    public TeaserView teaser;

    /**
     * Replaced by a new instance on every applyFilter that rebuilds the pages.
     */
    @Nullable
    public CountedPagerAdapter pagerAdapter;

    /**
     * The last filter applied while a view existed; applyFilter compares against it to skip
     * repeated calls.
     */
    @Nullable
    public PageFilter filter;

    /**
     * Stays true until applyFilter has honoured the "selectedTab" argument, or picked the first
     * counted page, once. Nothing shown sets it back to true, so later filters keep the pager's
     * current position instead.
     */
    public boolean tabSelectionPending = true;

    /**
     * Click handler that steps the current page back in its own history.
     */
    public final View.OnClickListener clickListener = view -> goBack();


    @Override
    public void reload() {
        // currentFragment is null when there is no adapter or pager, or when the page at the
        // current position is not instantiated; reload then does nothing.
        EmbeddedWebFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.reload();
        }
    }

    @Override
    public boolean canGoBack() {
        EmbeddedWebFragment fragment = currentFragment();
        // Returns false when no page fragment is live, which leaves back handling to the caller.
        return fragment != null && fragment.canGoBack();
    }

    @Override
    public void goBack() {
        EmbeddedWebFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.goBack();
        }
    }

    @Nullable
    public PageFilter getFilter() {
        return filter;
    }

    /**
     * The full page list; index is the value stored as "selectedTab", and key is matched against
     * filter entries and sent as the tracker event name.
     */
    public abstract PageItem[] getItems();


    /**
     * Looks the fragment up by pager position in the adapter's sparse array. The cast assumes
     * getItem only ever creates EmbeddedWebFragment pages.
     */
    public EmbeddedWebFragment currentFragment() {
        return pagerAdapter != null && pager != null ?
            (EmbeddedWebFragment) pagerAdapter.getFragment(pager.getCurrentItem()) : null;
    }

    public final int getSelectedTab() {
        // getArguments is never null because BaseFragment's constructor installs a Bundle. The
        // default 0 selects the item whose index is 0; a negative value makes applyFilter select
        // the first page with a positive count.
        return getArguments().getInt("selectedTab", 0);
    }

    public final void updateTabMode(Configuration configuration) {
        if (pagerAdapter == null || tabLayout == null) {
            return;
        }
        // Estimates the width the tabs need as title characters times an average character width
        // plus one padding per tab. Example: three tabs with titles of 5, 7 and 4 characters give
        // 16; with 20 px per character and 40 px padding that is 320 + 120 = 440 px. A null title
        // counts as zero characters.
        int tabTitleLength = 0;
        // calculate cumulative tab title length
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabTitleLength += SysUtils.defaultIfNull(pagerAdapter.getPageTitle(i), "").length();
        }

        Resources resources = getResources();
        float screenDensity = resources.getDisplayMetrics().density;
        float minTitlesWidth = tabTitleLength * resources.getDimensionPixelOffset(R.dimen.average_tab_character_width);
        float minPaddingsWidth = pagerAdapter.getCount() * resources.getDimensionPixelOffset(R.dimen.average_padding_width);

        // screenWidthDp is in dp, so it is multiplied by density to compare in pixels. A 360 dp
        // screen at density 2 is 720 px, more than 440, so the tabs are fixed; otherwise they
        // scroll.
        int tabMode = configuration.screenWidthDp * screenDensity > minTitlesWidth + minPaddingsWidth ?
            TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE;
        tabLayout.setTabMode(tabMode);
    }

    /**
     * Return true to show only enabled pages among those not contained in the filter,
     * false to show all of them
     */
    public boolean isShowingAllPages() {
        // The default keeps only enabled pages among those without a count, unless a subclass
        // overrides this.
        return true;
    }

    /**
     * Returns false for an empty array; applyFilter uses this to decide whether the teaser
     * replaces the pager.
     */
    public final boolean anyEnabled(final PageItem[] items) {
        for (PageItem item : items) {
            if (item.enabled) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull
    public final CountedPagerAdapter createAdapter() {
        // From API 17 the pages go into the child fragment manager and are nested under this
        // fragment; earlier versions use the activity's manager. The adapter shares this
        // fragment's arguments Bundle, so the tab it writes on page change is what getSelectedTab
        // reads later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new CountedPagerAdapter(getChildFragmentManager(), app, getArguments())
            : new CountedPagerAdapter(getFragmentManager(), app, getArguments());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMode(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_counted_web_pager, container, false);
        pager = (ViewPager) result.findViewById(R.id.pager);
        if (pager != null) {
            // Keeps two pages on each side alive, so their fragments stay in the adapter's array.
            pager.setOffscreenPageLimit(2);
        }
        tabLayout = (TabLayout) result.findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setTabTextColors(getResources().getColor(R.color.link), getResources().getColor(R.color.accent));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        teaser = (TeaserView) result.findViewById(R.id.teaser);
        // The toolbar shadow stays off while this view exists; onDestroyView turns it back on.
        ScreenUtils.setToolbarShadowEnabled(getActivity(), false);
        // Hidden until applyFilter has built the pages or shown the teaser, so an empty pager is
        // never visible.
        result.setVisibility(View.INVISIBLE);
        return result;
    }

    @Override
    public void onDestroyView() {
        ScreenUtils.setToolbarShadowEnabled(getActivity(), true);
        if (teaser != null) {
            teaser.actionButton.setOnClickListener(null);
        }
        // Clearing the filter too means the first applyFilter on a new view is not skipped as a
        // repeat of the old filter.
        pager = null;
        tabLayout = null;
        teaser = null;
        pagerAdapter = null;
        filter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabMode(getResources().getConfiguration());
    }

    public void applyFilter(final PageFilter filter) {
        // Проверки, что фильтр такой же, как был применен (тогда нечего заново пересоздавать страницы), так и то,
        // что на данный момент фрагмент уже инициализирован.
        if (this.filter != null && this.filter.equals(filter)) {
            return;
        }
        if (getView() == null || teaser == null || pager == null || tabLayout == null) {
            return;
        }
        // Stored only after the view checks, so a call made before onCreateView leaves the filter
        // unset and the same filter can still be applied later.
        this.filter = filter;

        PageItem[] allItems = getItems();
        // The teaser replaces the pages only when a filter exists, it reports no matches and no
        // item is enabled; the pager and tabs are left untouched.
        if (this.filter != null && this.filter.hasNoMatches() && !anyEnabled(allItems)) {
            teaser.setVisibility(View.VISIBLE);
            getView().setVisibility(View.VISIBLE);
            return;
        } else {
            teaser.setVisibility(View.GONE);
        }

        // By default the page at the same position stays selected, even if a different item now
        // sits there.
        int lastSelectedPage = pager.getCurrentItem();
        int selectTab = getSelectedTab();
        // filtered copy of the items
        List<PageItem> items = new ArrayList<>(allItems.length);

        // Each item takes the first matching branch. Without a filter every item is kept. An item
        // with a positive count is kept and its title gains the count, so "Inbox" with 3 becomes
        // "Inbox (3)". The still-pending selected item is kept even without a count. Any other
        // item is kept when isShowingAllPages is false, and only if enabled when it is true.
        for (PageItem item : allItems) {
            if (this.filter == null) {
                items.add(item);
            } else if (this.filter.containsKey(item.key) && SysUtils.defaultIfNull(this.filter.get(item.key), 0) > 0) {
                items.add(new PageItem(item.index, item.key, item.title + " (" + this.filter.get(item.key) + ")", item.url));
                // если еще не поменяли выбранную страницу
                if (tabSelectionPending && selectTab < 0) {
                    // With a negative selectTab, the first counted item becomes the selected
                    // position.
                    lastSelectedPage = items.size() - 1;
                    tabSelectionPending = false;
                }
            } else if (tabSelectionPending && selectTab == item.index) {
                items.add(item);
            } else if (!isShowingAllPages()) {
                items.add(item);
            } else if (item.enabled) {
                items.add(item);
            }

            // Example: selectTab is 4 and two items were kept before the item with index 4, which
            // lands at position 2, so lastSelectedPage becomes 2. This also runs when there is no
            // filter.
            if (tabSelectionPending && selectTab == item.index) {
                lastSelectedPage = items.size() - 1;
                tabSelectionPending = false;
            }
        }

        // A new adapter starts with an empty fragment array. The items are set before it is
        // attached so getCount is correct when the pager first queries it, and setupWithViewPager
        // runs after setAdapter so the tabs are built from these titles.
        pagerAdapter = createAdapter();
        pagerAdapter.setItems(items.toArray(new PageItem[0]));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setVisibility(View.VISIBLE);
        pager.setCurrentItem(lastSelectedPage);
        updateTabMode(getResources().getConfiguration());
        getView().setVisibility(View.VISIBLE);
    }


    /**
     * Immutable description of one page; the four-argument constructor creates a disabled item.
     */
    public static class PageItem {

        public final int index;

        public final String key;

        public final String title;

        public final String url;

        public final boolean enabled;

        public PageItem(int index, String key, String title, String url) {
            this(index, key, title, url, false);
        }

        public PageItem(int index, String key, String title, String url, boolean enabled) {
            this.index = index;
            this.key = key;
            this.title = title;
            this.url = url;
            this.enabled = enabled;
        }

    }


    /**
     * State-saving pager adapter that creates one EmbeddedWebFragment per item URL and also serves
     * as the pager's page-change listener.
     */
    public static class CountedPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public final App app;

        public final Bundle arguments;

        /**
         * Filled in both getItem and instantiateItem, so fragments the manager restores without
         * calling getItem are recorded too; destroyItem removes entries.
         */
        public final SparseArray<Fragment> fragments = new SparseArray<>();

        public PageItem[] items = new PageItem[0];


        public CountedPagerAdapter(FragmentManager fm, App app, Bundle args) {
            super(fm);
            this.app = app;
            this.arguments = args;
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Replaces the array without remapping positions already stored in fragments.
         */
        public void setItems(PageItem[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = EmbeddedWebFragment.newInstance(
                items[position].url, WebPageOptions.forApp(app), null
            );
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void onPageSelected(int position) {
            // Stores the item's index rather than its position, so the selection still resolves to
            // the same item when filtering shifts positions.
            arguments.putInt("selectedTab", items[position].index);
            // report the selected page
            app.getComponent().getTracker().trackEvent(items[position].key);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

}
