package compat;

public class EqualsCompat {

    /**
     * Null-safe equals.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
