/*
 * Runs before every test. It starts StubServer, drops a LocalBroadcastManager left over from
 * another App, and installs a WorkManager whose executors run work on the calling thread.
 * Subclasses then use context and app().
 */
package ru.norlavia.android.app;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

import server.StubServer;

/**
 * Base of the tests: the app as Android starts it (App from the manifest), the API server
 * stand-in on 127.0.0.1:443 and WorkManager on direct executors with an in-memory database.
 * Conscrypt is off: with it the stand-in server's TLS set-up fails in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    public Context context;

    @Before
    public void startAppServices() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance per process, and every test has a new App: the
        // instance an earlier test's app made would deliver to that app's receivers too.
        LocalBroadcastManager broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        // The instance is compared by identity with this test's application, and one made for this
        // same context is kept.
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != context) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        // Runnable::run executes each task at once on the thread that hands it over, instead of on
        // a pool.
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // The last argument selects WorkManager's test database. setDelegate makes
        // WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(direct), true));
    }

    public App app() {
        // App.getInstance() returns the App that Robolectric created from the manifest for this
        // test.
        return App.getInstance();
    }
}
