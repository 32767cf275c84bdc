/*
 * Adds search to a counted web pager: the query is read from the find parameter of the current
 * page's URL, and applying a search rewrites that page's URL parameters. Both methods act only on
 * the fragment returned by currentFragment.
 */
package ru.norlavia.android.app.ui.fragment;

import androidx.annotation.Nullable;

import shared.mobile.core.app.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.ui.common.fragment.AbstractCountedWebPagerFragment;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;

public abstract class AbstractSearchableCountedWebPagerFragment extends AbstractCountedWebPagerFragment {

    /**
     * Captures the value up to the next & or #, so "?find=red%20car&page=2" gives "red%20car".
     */
    public static final Pattern FIND_PARAM_PATTERN = Pattern.compile("find=([^&#]+)");

    @Nullable
    public String getSearchQuery() {
        final EmbeddedWebFragment fragment = currentFragment();
        if (fragment == null) return null;

        final String url = fragment.getCurrentUrl();
        if (url == null) return null;

        final Matcher matcher = FIND_PARAM_PATTERN.matcher(url);
        if (matcher.find()) {
            return StringUtils.decode(matcher.group(1));
        }

        return null;
    }

    public boolean applySearch(String query) {
        final EmbeddedWebFragment fragment = currentFragment();
        if (fragment != null) {
            // Name/value pairs: find is set to the query, and page is passed with a null value.
            fragment.setUrlParams(new String[]{"find", query, "page", null});
            return true;
        }
        return false;
    }

}
