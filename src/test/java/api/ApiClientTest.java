/*
 * Checks that ApiClient turns each kind of failure from StubServer into its own ModelException
 * subclass. Every call goes through assertThrows, which passes only when that exact class is
 * thrown.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import server.StubServer;

public class ApiClientTest extends AppTestBase {
    /**
     * Lets each check pass a lambda or method reference that throws the checked ModelException,
     * which the java.util.function types cannot.
     */
    public interface Call {
        void run(ApiClient api) throws ModelException;
    }

    /**
     * The errors the stores and workers tell apart: 401 signs out, 400 is fatal, no answer is a
     * connection error, or a temporary one while the route check found the API host blocked.
     */
    @Test
    public void failuresAreMappedToTheirErrors() throws Exception {
        ApiClient api = app().getComponent().getApiClient();
        assertThrows(UnauthorizedException.class, a -> a.getUserInfo(), api);
        assertThrows(FatalException.class, a -> a.getTabs("bonus"), signedIn(api));
        StubServer.stop();
        try {
            assertThrows(ConnectionException.class, ApiClient::getAppConfig, api);
            // The server is still stopped, so setting this flag alone turns the connection error
            // into a temporary one.
            api.routeUnavailable.set(true);
            assertThrows(TemporaryUnavailableException.class, ApiClient::getAppConfig, api);
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it down for
            // later tests.
            StubServer.start();
        }
        // A successful request must clear routeUnavailable again, as the next line asserts.
        api.getAppConfig();
        assertEquals(false, api.routeUnavailable.get());
    }

    static ApiClient signedIn(ApiClient api) {
        api.authState.saveSession("auth-petrova-502", "ring-petrova");
        return api;
    }

    static void assertThrows(Class<? extends ModelException> expected, Call call, ApiClient api) {
        try {
            call.run(api);
            // fail throws an AssertionError, which is not a ModelException, so it escapes the
            // catch below.
            fail("no " + expected.getSimpleName());
        } catch (ModelException e) {
            // The classes are compared for equality rather than with instanceof, so a subclass of
            // the expected type fails the check.
            assertEquals(expected, e.getClass());
        }
    }
}
