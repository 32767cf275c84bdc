/*
 * Regexes over encoded site paths that UrlFactory tests in order to choose a native screen. Where
 * a pattern ends in (/|$) or /?$, the match is limited to whole path segments.
 */
package urls;

import java.util.regex.Pattern;

/**
 * Site paths (encoded) that the router and the screens' own checks recognise.
 */
public class UrlPatterns {
    /** group(1) = bulletin sid. */
    public static final Pattern BULLETIN = Pattern.compile("^/bulletin/(\\d+)/?$");
    /** group(1) = sid of the bulletin to edit, read as an int: a longer one is a plain site page. */
    public static final Pattern BULLETIN_EDIT = Pattern.compile("^/bulletin/(\\d{1,9})/edit");
    /** A user's own listing directory. */
    public static final Pattern USER_BASE_PATH = Pattern.compile("^/user/[^/]+");
    /** A region page; group(1) = geo id when the path names one. */
    public static final Pattern GEO_PATH = Pattern.compile("^/geo(?:/(\\d+))?/?$");
    /** Search results inside a directory: the directory screen keeps them. */
    public static final Pattern IGNORED_PATH = Pattern.compile("^/\\+/");
    /**
     * "/sign" and "/sign/in" match, "/signals" does not.
     */
    public static final Pattern SIGN = Pattern.compile("^/sign(/|$)");
    public static final Pattern PERSONAL_EDIT = Pattern.compile("^/personal/edit");
    /** The captcha page. */
    public static final Pattern VERIFY = Pattern.compile("^/verify(/|$)");
    public static final Pattern EMAIL_CONFIRMATION = Pattern.compile("^/personal/email_confirmation(/|$)");
    public static final Pattern DIALOG = Pattern.compile("^/personal/messaging/[^/]+");
    public static final Pattern ADDING = Pattern.compile("^/adding");
    /** Tab pages of MainActivity's sections. */
    public static final Pattern TAB_BULLETINS =
            Pattern.compile("^/personal/((actual|draft|non_active|archived|all)/bulletins|job_response|resume)/?$");
    public static final Pattern TAB_SOLD = Pattern.compile("^/personal/sold(/|$)");
    /**
     * Only the bare section paths match; a dialog path underneath them is claimed by DIALOG.
     */
    public static final Pattern TAB_MESSAGES = Pattern.compile("^/personal/(messaging|notifications)/?$");
}
