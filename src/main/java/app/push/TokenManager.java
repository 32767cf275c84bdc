/*
 * Contract for the push-token lifecycle: checking availability, registering and unregistering the
 * device token with the backend, reacting to token refreshes and confirming broadcasts. Failures
 * are reported as ModelException. BaseTokenManager implements it, and RetryingTokenManager wraps
 * any implementation.
 */
package app.push;

import ru.norlavia.android.app.model.exception.ModelException;

@SuppressWarnings("UnsupportedOperation")
public interface TokenManager {

    boolean isAvailable();

    void ensureRegistered()
            throws ModelException;

    void register()
            throws ModelException;

    void onTokenRefreshed(String newToken)
            throws ModelException;

    @SuppressWarnings("SameParameterValue")
    void confirmBroadcast(String broadcast)
            throws ModelException;

    String getToken();

    void unregister()
            throws ModelException;

    void updateToken(String token)
            throws ModelException;

    boolean isInitialized()
            throws ModelException;
}
