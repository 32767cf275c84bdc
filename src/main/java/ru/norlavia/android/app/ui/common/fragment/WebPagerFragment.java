/*
 * Tabbed pager of embedded web pages whose titles and URLs are the "titles" and "urls" string
 * arrays in the arguments, with "selected_item" choosing the first tab shown. onCreateView builds
 * the pager, attaches an inner adapter that reads the arguments on every call, and links the tabs.
 * Reload and back navigation go to the current page through the adapter's position-to-fragment
 * array.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import shared.android.app.core.ui.web.controls.WebPageControls;
import shared.android.app.core.ui.web.controls.WebPageNavigation;
import shared.android.app.core.util.WebPageOptions;

import ru.norlavia.android.app.R;

public class WebPagerFragment extends BaseFragment implements WebPageControls, WebPageNavigation {

    public ViewPager pager;

    @Override
    public void reload() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.reload();
        }
    }

    @Override
    public boolean canGoBack() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        return fragment != null && fragment.canGoBack();
    }

    @Override
    public void goBack() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.goBack();
        }
    }

    public EmbeddedWebFragment getCurrentFragment() {
        // Requires onCreateView to have run; returns null when the page at the current position is
        // not instantiated.
        WebPagerAdapter adapter = (WebPagerAdapter) pager.getAdapter();
        return (EmbeddedWebFragment) adapter.getFragment(pager.getCurrentItem());
    }

    public final int getSelectedItem() {
        // getInt returns 0 when the key is absent.
        return getArguments().getInt("selected_item");
    }

    public final String[] getTitles() {
        // getCount uses this array's length, so "urls" must be at least as long and share its
        // order.
        return getArguments().getStringArray("titles");
    }

    public final String[] getUrls() {
        return getArguments().getStringArray("urls");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final WebPagerAdapter createAdapter() {
        // From API 17 pages are nested in the child fragment manager; earlier versions use the
        // activity's manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new WebPagerAdapter(getChildFragmentManager())
            : new WebPagerAdapter(getFragmentManager());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_web_pager, container, false);
        pager = (ViewPager) result.findViewById(R.id.pager);
        // Keeps up to three pages on each side alive and recorded in the adapter.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(createAdapter());
        TabLayout tabs = (TabLayout) result.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        // Only on first creation; after re-creation the pager restores its own position.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getSelectedItem());
        }
        return result;
    }


    /**
     * Inner rather than static so it can read the outer fragment's arguments and app.
     */
    public class WebPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The capacity of 2 is only an initial size; the array grows as needed.
         */
        public final SparseArray<Fragment> fragments = new SparseArray<>(2);

        public WebPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return getTitles().length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = EmbeddedWebFragment.newInstance(
                getUrls()[position], WebPageOptions.forApp(app), null
            );
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitles()[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records fragments the state adapter restores without calling getItem, so getFragment
            // also finds them.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }

}
