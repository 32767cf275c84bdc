/*
 * Tests the start-up path of App and the crash handler it installs. The first test reruns
 * initialize() and checks the route-check work, the config request, the start count and the keys
 * given to the crash reporter. The second test puts the handler over a recording default handler
 * and checks which throwables it swallows and which it passes on.
 */
package ru.norlavia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.TransactionTooLargeException;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ru.norlavia.android.app.service.EmbeddedWebFragmentWorker;
import ru.norlavia.android.app.util.SysUtils;
import server.StubServer;

public class AppStartTest extends AppTestBase {
    @Test
    public void startBuildsComponentCountsStartAndChecksRoute() throws Exception {
        // The log is cleared so the config request found below is one made by this start.
        StubServer.requests.clear();
        // The start as onCreate runs it, now with the test's WorkManager in place.
        app().initialize();
        // Idling runs whatever initialize posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> checks = WorkManager.getInstance(context).getWorkInfosByTag(EmbeddedWebFragmentWorker.class.getName()).get();
        // AppTestBase's direct executors let the check work reach SUCCEEDED without further
        // waiting.
        assertEquals(WorkInfo.State.SUCCEEDED, checks.get(0).getState());
        assertTrue(StubServer.requests.contains("GET api.example/config"));
        assertEquals(1, app().component.getPreferencesManager().getStartCount());
        Map<String, String> keys = SysUtils.getCrashReporter(app()).keys;
        // The crash reporter holds the start count as the string "1", matching the stored count.
        assertEquals("1", keys.get("count_starts"));
        assertEquals(Build.MODEL, keys.get("model"));
    }

    @Test
    public void crashHandlerSuppressesFinalizerTimeoutAndTooLargeTransaction() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        // A recording handler is installed first; the later assertions show that the new handler
        // passes unsuppressed errors on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passed.add(error));
        try {
            App.installCrashHandler();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Suppression depends on the pair: a TimeoutException only on the
            // FinalizerWatchdogDaemon thread, and a TransactionTooLargeException even as the cause
            // of another exception.
            handler.uncaughtException(new Thread("FinalizerWatchdogDaemon"), new TimeoutException());
            handler.uncaughtException(new Thread("main"), new RuntimeException(new TransactionTooLargeException()));
            assertTrue(passed.isEmpty());

            Throwable[] others = {new TimeoutException(), new IllegalStateException()};
            handler.uncaughtException(new Thread("main"), others[0]);
            handler.uncaughtException(new Thread("FinalizerWatchdogDaemon"), others[1]);
            // With the pairs swapped, both errors reach the previous handler in order.
            assertEquals(Arrays.asList(others), passed);
        } finally {
            // The original handler is restored so later tests keep the normal crash path.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
