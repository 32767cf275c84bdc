/*
 * Static factory that builds a new Pair from two untyped objects, kept in the given order.
 */
package app.util;

public abstract class PairFactory {

    static public final Pair of(final Object a, final Object b) {
        return new Pair(a, b);
    }
}
