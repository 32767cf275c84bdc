/*
 * Converts an hour and minute pair into a single count of minutes, and back again.
 */
package core.mobile.app.base.util;

/**
 * A time of day packed into one number: minutes since midnight. The quiet-hours preferences store
 * it, and their XML defaults are written in the same form (e.g. 1320 = 22:00).
 */
public final class TimeUtils {

    public static long packTime(int hour, int minute) {
        return hour * 60L + minute;
    }

    /**
     * Returns {hour, minute}.
     */
    public static int[] unpackTime(long time) {
        // Division and remainder undo packTime, e.g. 90 gives {1, 30} and 1439 gives {23, 59}.
        return new int[]{(int) (time / 60), (int) (time % 60)};
    }
}
