/*
 * Null-tolerant string helpers: an emptiness check, lenient URL decoding, regex matching that
 * treats null as empty, and header sanitising that drops characters a header value may not hold.
 */
package ru.norlavia.android.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * URL-decodes UTF-8 text; text that is not validly encoded is returned as it is.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Turns '+' into a space and %XX escapes into UTF-8 bytes. A malformed escape such as
            // "%G1" throws IllegalArgumentException, and the text is then returned unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A null text is matched as empty text.
     */
    public static Matcher matcher(Pattern pattern, String text) {
        return pattern.matcher(text == null ? "" : text);
    }

    /**
     * Keeps only the characters an HTTP header value may hold: tab and printable ASCII.
     */
    public static String sanitizeHeader(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters other than tab, and DEL (0x7f), are dropped along with anything
            // non-ASCII, so "a\r\nb" becomes "ab" and a value cannot split into extra header
            // lines.
            if (c == '\t' || (c >= 0x20 && c < 0x7f)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
