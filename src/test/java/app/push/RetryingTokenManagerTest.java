/*
 * Tests RetryingTokenManager over a dynamic-proxy TokenManager that throws a scripted list of
 * exceptions and counts every call. retrying() sets three attempts and no delay, so the retries
 * run at once. Conflicts are retried; other errors surface on the first call.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.NotFoundException;

public class RetryingTokenManagerTest {
    /**
     * The counter is shared across helpers and reset by every retrying(), so each check counts one
     * manager's calls.
     */
    final AtomicInteger calls = new AtomicInteger();

    /** A manager whose n-th call throws errors[n]; later calls succeed. */
    RetryingTokenManager retrying(Exception... errors) {
        calls.set(0);
        TokenManager fake = (TokenManager) Proxy.newProxyInstance(TokenManager.class.getClassLoader(),
                new Class[]{TokenManager.class}, (proxy, method, args) -> {
                    int n = calls.getAndIncrement();
                    if (n < errors.length) throw errors[n];
                    // Boolean methods answer true and all others null, so any TokenManager method
                    // can go through the proxy.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        RetryingTokenManager manager = new RetryingTokenManager(fake);
        manager.maxAttempts = 3;
        manager.retryDelayMs = 0;
        return manager;
    }

    @Test
    public void conflictsAreRetriedUntilMaxAttempts() throws Exception {
        // Two conflicts followed by a success take three calls, which is still within the limit of
        // three attempts.
        retrying(new ConflictException("1", null), new ConflictException("2", null)).register();
        assertEquals(3, calls.get());

        assertTrue(retrying(new ConflictException("1", null)).isInitialized());

        ConflictException last = new ConflictException("3", null);
        try {
            // Four conflicts exceed three attempts, so the third becomes the cause of a
            // FatalException and the fourth is never thrown.
            retrying(new ConflictException("1", null), new ConflictException("2", null), last, new ConflictException("4", null))
                    .updateToken("t");
            fail();
        } catch (FatalException e) {
            assertSame(last, e.getCause());
            assertEquals(3, calls.get());
        }
    }

    @Test
    public void otherErrorsPassThroughUnchanged() throws Exception {
        NotFoundException notFound = new NotFoundException("gone");
        try {
            retrying(notFound).unregister();
            fail();
        } catch (NotFoundException e) {
            // The NotFoundException arrives as the same instance, not wrapped.
            assertSame(notFound, e);
        }
        IllegalStateException runtime = new IllegalStateException("x");
        try {
            retrying(runtime).confirmBroadcast("b");
            fail();
        } catch (IllegalStateException e) {
            assertSame(runtime, e);
            // A single call shows that a runtime exception is not retried.
            assertEquals(1, calls.get());
        }
    }
}
