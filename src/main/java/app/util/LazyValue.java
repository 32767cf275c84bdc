/*
 * Declares two untyped members: an initialization check and a value getter.
 */
package app.util;

public interface LazyValue {

    boolean isInitialized();

    Object getValue();
}
