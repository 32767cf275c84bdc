/*
 * Shows a row of tabs, each a web page in a ViewPager, built from the item counts that a
 * subclass's loader passes to onResponse. The view starts invisible. Each new, unequal response
 * either shows the teaser or filters the subclass's tabs, puts counts into their titles, picks the
 * page to open and installs a fresh TabsAdapter. The chosen tab id lives in the fragment's
 * arguments, so it outlives view rebuilds, and selecting a page writes it back there.
 * updateTabMode runs on resume, on configuration change and after each rebuild, to choose fixed or
 * scrollable tabs from an estimate of the title widths.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.component.AppComponent;

import events.EventTracker;

import personal.TabsResponse;

import urls.UrlFactory;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.view.TeaserView;
import ru.norlavia.android.app.util.DeepLinks;

/**
 * Web pages in tabs whose item counts come from a loader of the subclass: a tab shows when it has
 * items (with the count in its title), when it is enabled, or when it was asked for; with no items
 * and no enabled tab the teaser shows instead.
 */
public abstract class TabbedWebFragment extends Fragment {
    /**
     * Taken from the App singleton in the constructor, so the application must be set up before
     * this fragment is instantiated.
     */
    public final App app;
    public final AppComponent component;
    public final EventTracker analytics;
    public final UrlFactory intents;

    /**
     * View references, set in onCreateView and cleared in onDestroyView; they are null outside
     * that span, which is why onResponse and updateTabMode check them.
     */
    public ViewPager pager;
    public TabLayout tabLayout;
    public TeaserView teaser;
    public TabsAdapter adapter;
    /**
     * The counts the tabs show; null until the first response reaches the views.
     */
    public TabsResponse response;
    /**
     * True until the tabs have been built once for the tab in the arguments.
     */
    public boolean tabSelectionPending = true;
    /**
     * The first resume is served by the subclass's initLoader; later ones refresh the counts.
     */
    public boolean resumed;

    /**
     * A retry reloads only the current page, then lets the subclass refresh the counts through
     * onReady.
     */
    public final View.OnClickListener retryListener = v -> reload();

    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The bounds check keeps an out-of-range position from reaching the tabs array.
            if (adapter != null && position < adapter.tabs.length) {
                Tab tab = adapter.tabs[position];
                // Stored in the arguments, so the next rebuild selects this tab again if it is
                // still among the shown tabs; otherwise the first page opens.
                getArguments().putInt("selectedTab", tab.id);
                analytics.trackEvent(R.string.ga_action_tab_selected, tab.key, tab.id);
            }
        }
    };

    public TabbedWebFragment() {
        app = App.getInstance();
        component = app.getComponent();
        analytics = component.getEventTracker();
        intents = component.urlFactory();
        // An empty bundle, so getArguments() is never null for the reads and writes of
        // "selectedTab" unless a caller replaces it.
        setArguments(new Bundle());
    }

    /**
     * Order here is tab order; selection matches by id and the first match wins, so ids should
     * differ.
     */
    public abstract Tab[] getTabs();

    public boolean hasSearch() {
        return true;
    }

    /**
     * False shows every tab; true shows a tab without items only when it is enabled.
     */
    public boolean isShowingAllPages() {
        return true;
    }

    public TabsResponse getResponse() {
        return response;
    }

    public LoaderManager loaderManager() {
        return LoaderManager.getInstance(this);
    }

    /**
     * The page of the current tab, or null before the tabs are built.
     */
    public EmbeddedWebFragment getWebFragment() {
        // The SparseArray holds only instantiated pages, so this is also null while the current
        // page is not yet created.
        return adapter != null && pager != null ? adapter.pages.get(pager.getCurrentItem()) : null;
    }

    /**
     * Other pages the pager keeps alive are not reloaded; onReady runs even when no page exists
     * yet.
     */
    public void reload() {
        EmbeddedWebFragment page = getWebFragment();
        if (page != null) {
            page.reload();
        }
        onReady();
    }

    /**
     * Called when the pages were refreshed; subclasses reload their counts here.
     */
    public void onReady() {
    }

    /**
     * Makes the loader with this id (the one the subclass started) load again.
     */
    public void initTabsLoader(int loaderId) {
        // A loader that was never started under this id is not found, and then nothing happens;
        // onContentChanged forces a load on a started loader and only marks it changed otherwise.
        Loader<Object> loader = loaderManager().getLoader(loaderId);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_tabbed_web, container, false);
        pager = result.findViewById(R.id.pager);
        // Two pages are kept on each side of the current one, so up to five web pages are alive at
        // once.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(pageListener);
        tabLayout = result.findViewById(R.id.tabs);
        teaser = result.findViewById(R.id.teaser);
        // Hidden until the first response decides between the tabs and the teaser.
        result.setVisibility(View.INVISIBLE);
        return result;
    }

    @Override
    public void onDestroyView() {
        // Dropping the views makes any response that arrives before the next onCreateView return
        // early.
        pager = null;
        tabLayout = null;
        teaser = null;
        adapter = null;
        // A new view is built again from the next response, for the tab kept in the arguments.
        response = null;
        // With the flag set again, the rebuilt view keeps the requested tab even when it has no
        // items.
        tabSelectionPending = true;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabMode(getResources().getConfiguration());
        // resumed is not reset in onDestroyView, so a view rebuilt from the back stack refreshes
        // its counts on resume.
        if (resumed) {
            onReady();
        }
        resumed = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMode(newConfig);
    }

    public void onResponse(TabsResponse response) {
        // An equal response changes no tab, so the pages are not built again.
        if (this.response != null && this.response.equals(response)) {
            return;
        }
        // The response is stored only after this check, so a response dropped here is not later
        // mistaken for a repeat and skipped.
        if (getView() == null || pager == null) {
            return;
        }
        // Stored before the teaser branch, so an identical teaser response also stops at the
        // equality check.
        this.response = response;
        getView().setVisibility(View.VISIBLE);

        Tab[] allTabs = getTabs();
        // Returns before any adapter is built, leaving the pager and tab row as they were.
        if (response.hasNoMatches() && !anyEnabled(allTabs)) {
            teaser.setVisibility(View.VISIBLE);
            return;
        }
        teaser.setVisibility(View.GONE);

        // Example: with A (id 1, no count), B (id 2, count 5) and C (id 3, enabled, no count) and
        // selectedTab 3, A is dropped, B becomes page 0 with a counted title, and C becomes page 1
        // and is opened; when no shown tab matches, page 0 opens.
        int selectedTab = getArguments().getInt("selectedTab", 0);
        int selectedPage = 0;
        boolean selectionFound = false;
        List<Tab> tabs = new ArrayList<>(allTabs.length);
        for (Tab tab : allTabs) {
            Integer count = response.get(tab.key);
            // A missing, zero or negative count all count as no items.
            boolean counted = count != null && count > 0;
            if (counted) {
                // Tab is immutable, so a copy gets the title formatted with its count.
                tabs.add(new Tab(tab.id, tab.key, getString(R.string.tab_title_count, tab.title, count), tab.url, tab.enabled));
            } else if ((tabSelectionPending && selectedTab == tab.id) || !isShowingAllPages() || tab.enabled) {
                tabs.add(tab);
            } else {
                continue;
            }
            // A negative selected tab stands for the first tab that has items.
            if (!selectionFound && (selectedTab == tab.id || (selectedTab < 0 && counted))) {
                selectedPage = tabs.size() - 1;
                selectionFound = true;
            }
        }
        // From now on a tab without items stays only when it is enabled or every page is shown.
        tabSelectionPending = false;

        // Each rebuild makes a new adapter with an empty pages map over the new tab list.
        adapter = new TabsAdapter(tabs.toArray(new Tab[0]));
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setVisibility(View.VISIBLE);
        pager.setCurrentItem(selectedPage);
        // Titles now carry counts, so the width estimate is made again.
        updateTabMode(getResources().getConfiguration());
    }

    public static boolean anyEnabled(Tab[] tabs) {
        for (Tab tab : tabs) {
            if (tab.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed tabs when all titles fit the screen width, scrollable ones otherwise.
     */
    public void updateTabMode(Configuration configuration) {
        // Before the first build there is nothing to measure; onResponse calls this again after
        // installing the adapter.
        if (adapter == null || tabLayout == null) {
            return;
        }
        int titleLength = 0;
        for (Tab tab : adapter.tabs) {
            titleLength += tab.title.length();
        }
        Resources resources = getResources();
        // Example: 3 tabs whose titles total 20 characters, with a character width of 10 px and a
        // padding width of 40 px, need 200 + 120 = 320 px, which fits a 360 dp screen at density 2
        // (720 px).
        float titlesWidth = titleLength * resources.getDimensionPixelOffset(R.dimen.average_tab_character_width);
        float paddingsWidth = adapter.tabs.length * resources.getDimensionPixelOffset(R.dimen.average_padding_width);
        // screenWidthDp times density gives pixels; the comparison is strict, so an exact tie
        // gives scrollable tabs.
        boolean fits = configuration.screenWidthDp * resources.getDisplayMetrics().density > titlesWidth + paddingsWidth;
        tabLayout.setTabMode(fits ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Immutable description of a tab: key looks up its count in the response and url is what its
     * page opens.
     */
    public static class Tab {
        public final int id;
        public final String key;
        public final String title;
        public final String url;
        /**
         * Shown even without items.
         */
        public final boolean enabled;

        /**
         * Tabs made this way are hidden when they have no items and all pages are shown.
         */
        public Tab(int id, String key, String title, String url) {
            this(id, key, title, url, false);
        }

        public Tab(int id, String key, String title, String url, boolean enabled) {
            this.id = id;
            this.key = key;
            this.title = title;
            this.url = url;
            this.enabled = enabled;
        }
    }

    /**
     * One web page per visible tab, opened with the session cookies.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {
        public final Tab[] tabs;
        /**
         * Position to live page; filled in instantiateItem and emptied in destroyItem, so it holds
         * only the pages the pager currently keeps.
         */
        public final SparseArray<EmbeddedWebFragment> pages = new SparseArray<>();

        public TabsAdapter(Tab[] tabs) {
            // The child fragment manager ties the pages to this fragment, and only the current
            // page is resumed while the others stay started.
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Cookies are read when each page is created, so pages made after a sign-in get the
            // new session while existing ones keep theirs.
            return EmbeddedWebFragment.newInstance(tabs[position].url, DeepLinks.getCookies(app), null);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a page restored from saved state instead of calling
            // getItem, so caching here covers both cases.
            EmbeddedWebFragment page = (EmbeddedWebFragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pages.remove(position);
        }
    }
}
