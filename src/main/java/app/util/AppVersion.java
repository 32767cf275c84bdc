/*
 * Offers a singleton and a static factory that builds a new default Version of 1.9.24 on every
 * call.
 */
package app.util;

public final class AppVersion {
    public static final AppVersion INSTANCE = new AppVersion();

    /**
     * Возвращает версию 1.9.24.
     *
     * @return Версия.
     */
    public static final Version defaultVersion() {
        return new Version(1, 9, 24);
    }
}
