/*
 * Adds search to tabbed web screens by writing and reading the find query parameter in the
 * embedded page's URL. search sets find and drops page on the current web fragment, and getQuery
 * reads find back from that fragment's URL, so the active query exists only in that URL.
 */
package app.fragments;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.common.fragment.TabbedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

public abstract class SearchableWebFragment extends TabbedWebFragment {
   /**
    * Captures the value up to the next & or #; for /list?find=red%20car&page=2 the group is
    * red%20car, which getQuery passes to StringUtils.decode.
    */
   public static final Pattern FIND_PATTERN = Pattern.compile("find=([^&#]+)");

   // Sets the "find" parameter and clears "page" on the embedded page
   public boolean search(String query) {
      EmbeddedWebFragment webFragment = getWebFragment();
      if (webFragment != null) {
         webFragment.replaceQueryParams("find", query, "page", null);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns null when there is no web fragment, no URL or no find parameter; only the first match
    * in the URL is used.
    */
   public String getQuery() {
      EmbeddedWebFragment webFragment = this.getWebFragment();
      if (webFragment == null) {
         return null;
      } else {
         String url = webFragment.getUrl();
         if (url == null) {
            return null;
         } else {
            Matcher matcher = FIND_PATTERN.matcher(url);
            if (matcher.find()) {
               return StringUtils.decode(matcher.group(1));
            }

            return null;
         }
      }
   }
}
