// Stand-in for the maker's UI kit colour helpers (uikit.ColorUtils).
package uikit;

public class ColorUtils {

    /**
     * "#RRGGBB"; the alpha is dropped.
     */
    public static String toHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
