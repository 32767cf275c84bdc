/*
 * Routes URLs to intents. forUrl first tries createAppIntent, which makes the URL absolute, drops
 * foreign hosts and tests the encoded path against UrlPatterns in a fixed order, the first match
 * choosing the native screen. Site pages with no native screen go to the directory screen, and
 * foreign URLs go to ACTION_VIEW. The remaining methods build intents for fixed destinations such
 * as home, login, the type picker and the add form.
 */
package urls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.ui.activity.AuthActivity;
import ru.norlavia.android.app.ui.activity.BulletinViewActivity;
import ru.norlavia.android.app.ui.activity.DialogViewActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.EmailConfirmationActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.activity.PersonalEditActivity;
import ru.norlavia.android.app.ui.activity.UserBaseViewActivity;
import ru.norlavia.android.app.ui.activity.VerifyCaptchaActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Intents for the app's screens; a URL goes to the screen whose own checks claim it.
 */
public class UrlFactory {
    public final Context context;

    public UrlFactory(Context context) {
        this.context = context;
    }

    /** Any URL: its native screen, else the directory screen for site pages, else the browser. */
    public Intent forUrl(String url, String referer) {
        // A native screen always takes precedence.
        Intent intent = createAppIntent(url, referer);
        if (intent != null) return intent;
        Uri uri = Uri.parse(url);
        // A relative URL or a site URL opens in the directory screen as an absolute URL; anything
        // else goes to an external handler.
        if (uri.isRelative() || DeepLinks.isSiteUri(uri)) {
            return DirViewActivity.createIntent(context, absolute(url), referer);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** The screen made for this site URL; null for other site pages and foreign URLs. */
    public Intent createAppIntent(String url, String referer) {
        // "/bulletin/5" becomes SITE_URL + "/bulletin/5"; absolute URLs pass through unchanged.
        url = absolute(url);
        Uri uri = Uri.parse(url);
        if (!DeepLinks.isSiteUri(uri)) return null;
        // The patterns are written against the encoded path; a URL without a path is tested as "".
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        Matcher matcher;
        // The first match wins, so the order decides. "/personal/messaging/abc" matches DIALOG
        // before TAB_MESSAGES, which only accepts the bare "/personal/messaging".
        if (find(UrlPatterns.SIGN, path)) {
            // The original referer is kept, and the full URL is passed as the page to return to
            // after sign-in.
            return AuthActivity.createIntentWithReturn(context, referer, null, url);
        }
        if ((matcher = StringUtils.matcher(UrlPatterns.BULLETIN_EDIT, path)).find()) {
            // BULLETIN_EDIT allows at most 9 digits, so the largest sid (999999999) is below
            // Integer.MAX_VALUE and parseInt cannot overflow.
            return BulletinWebEditActivity.createIntent(context, Integer.parseInt(matcher.group(1)), referer);
        }
        if ((matcher = StringUtils.matcher(UrlPatterns.BULLETIN, path)).find()) {
            // The bulletin sid stays a string and is passed together with the full URL.
            return BulletinViewActivity.createIntent(context, matcher.group(1), url, referer);
        }
        if (find(UrlPatterns.PERSONAL_EDIT, path)) return PersonalEditActivity.createIntent(context, url, referer);
        if (find(UrlPatterns.VERIFY, path)) return VerifyCaptchaActivity.createIntent(context, url, referer);
        if (find(UrlPatterns.EMAIL_CONFIRMATION, path)) return EmailConfirmationActivity.createIntent(context, url, referer);
        if (find(UrlPatterns.DIALOG, path)) return DialogViewActivity.createIntent(context, url, referer);
        if (find(UrlPatterns.USER_BASE_PATH, path)) return UserBaseViewActivity.createIntent(context, url, referer);
        if (find(UrlPatterns.TAB_BULLETINS, path)) return MainActivity.createIntent(context, MainActivity.SECTION_BULLETINS);
        if (find(UrlPatterns.TAB_SOLD, path)) return MainActivity.createIntent(context, MainActivity.SECTION_SOLD);
        if (find(UrlPatterns.TAB_MESSAGES, path)) return MainActivity.createIntent(context, MainActivity.SECTION_MESSAGES);
        if (find(UrlPatterns.ADDING, path)) return BulletinWebAddActivity.createIntent(context, url, null, referer);
        // The site root goes home. Other unmatched site pages return null, and forUrl then sends
        // them to the directory screen.
        if (path.isEmpty() || "/".equals(path)) return forHome();
        return null;
    }

    public Intent forHome() {
        return MainActivity.createIntent(context, MainActivity.SECTION_HOME);
    }

    /** A region page linked from a directory: the directory screen shows it. */
    public Intent forGeo(String geoId, String url, String referer) {
        return DirViewActivity.createIntent(context, absolute(url), referer);
    }

    public Intent newBulletinIntent() {
        return BulletinTypeActivity.createIntent(context);
    }

    /** The add form for one bulletin type; the form page gets the type as its "type" parameter. */
    public Intent createAddBulletinIntent(String typeCode, String title, String formUrl) {
        String url = Uri.parse(formUrl).buildUpon().appendQueryParameter("type", typeCode).build().toString();
        return BulletinWebAddActivity.createIntent(context, url, title, formUrl);
    }

    public Intent loginIntent() {
        return AuthActivity.createIntent(context, null);
    }

    public static String absolute(String url) {
        // null stays null; only a relative URL gets the site prefix.
        return url != null && Uri.parse(url).isRelative() ? DeepLinks.SITE_URL + url : url;
    }

    public static boolean find(Pattern pattern, String path) {
        // find(), not matches(): each pattern anchors its own start with ^, and only some anchor
        // the end.
        return StringUtils.matcher(pattern, path).find();
    }
}
