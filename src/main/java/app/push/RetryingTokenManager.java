/*
 * Wraps another TokenManager so that each operation that can throw runs under one lock and is
 * repeated when it fails with ConflictException, which BaseTokenManager.postRequest raises for
 * HTTP 409. Other failures pass through the first time they occur. isAvailable and getToken are
 * forwarded directly, without the lock.
 */
package app.push;

import java.util.Objects;
import java.util.concurrent.Callable;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;

public class RetryingTokenManager implements TokenManager {

    /**
     * Shared by all retried calls, so one operation and its retries finish before another starts.
     */
    public final Object lock = new Object();
    public final TokenManager delegate;
    /**
     * Read on each runWithRetry call, so changing it after construction affects later calls.
     */
    public int maxAttempts = 10;
    public long retryDelayMs = 2000L;

    public RetryingTokenManager(TokenManager delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    @Override
    public void ensureRegistered() throws ModelException {
        // A conflict anywhere inside the delegate's ensureRegistered, such as in register, repeats
        // the whole sequence, including the token fetch and the drain.
        runWithRetry(() -> {
            delegate.ensureRegistered();
            return null;
        });
    }

    @Override
    public void register() throws ModelException {
        runWithRetry(() -> {
            delegate.register();
            return null;
        });
    }

    @Override
    public void onTokenRefreshed(String newToken) throws ModelException {

        runWithRetry(() -> {
            delegate.onTokenRefreshed(newToken);
            return null;
        });
    }

    @Override
    public void confirmBroadcast(String broadcast) throws ModelException {

        runWithRetry(() -> {
            delegate.confirmBroadcast(broadcast);
            return null;
        });
    }

    @Override
    public String getToken() {
        return delegate.getToken();
    }

    @Override
    public void unregister() throws ModelException {

        runWithRetry(() -> {
            delegate.unregister();
            return null;
        });
    }

    @Override
    public void updateToken(String token) throws ModelException {

        runWithRetry(() -> {
            delegate.updateToken(token);
            return null;
        });
    }

    @Override
    public boolean isInitialized() throws ModelException {
        // Runs under the lock and retry like the others; the Object result is cast back to
        // Boolean.
        return (Boolean) runWithRetry(delegate::isInitialized);
    }

    // Calls are serialized; on a conflict the call is repeated after a random delay.
    public final Object runWithRetry(Callable block) throws ModelException {
        synchronized (lock) {
            ConflictException conflictException = null;

            // When every attempt conflicts, the last conflict becomes the cause of the final
            // FatalException. With maxAttempts of 0 or less there is no attempt, and the cause is
            // null.
            for (int i = 0; i < maxAttempts; i++) {
                try {
                    // Returns the first result that does not conflict; void operations return null
                    // from the block.
                    return block.call();

                } catch (ConflictException e) {
                    conflictException = e;
                    try {
                        // Example: with retryDelayMs at 2000 each pause is drawn from 0 up to just
                        // under 2000 ms, so ten conflicts wait about 10 seconds in total on
                        // average.
                        Thread.sleep((long) (Math.random() * retryDelayMs));
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new FatalException("Interrupted conflict retry", conflictException);
                    }

                } catch (ModelException | RuntimeException e) {
                    // Failures other than conflicts are rethrown unchanged, without a retry.
                    throw e;

                } catch (InterruptedException e) {
                    // An interruption raised by the delegate restores the interrupt flag and stops
                    // retrying with a FatalException.
                    Thread.currentThread().interrupt();
                    throw new FatalException("Interrupted conflict retry", e);

                } catch (Exception e) {
                    // Any other checked exception is wrapped in FatalException.
                    throw new FatalException(e);
                }
            }

            //noinspection ConstantConditions
            throw new FatalException("Too many conflict retries", conflictException);
        }
    }
}
