/*
 * Application object that publishes itself for static lookup, sets up analytics, logging and a
 * crash filter at start, and lazily builds the shared AppComponent that workers and services pull
 * their dependencies from. The constructor stores the instance and wakes threads blocked in
 * getInstance, and onCreate then runs initialize. onTrimMemory and getComponent share
 * componentLock, so trimming never sees a half-built component.
 */
package ru.norlavia.android.app;

import android.content.Context;
import android.os.StrictMode;
import android.os.TransactionTooLargeException;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.TimeoutException;

import app.component.AppComponent;
import app.component.AppComponentImpl;

import common.Logger;

import ru.norlavia.android.app.service.BackgroundWorker;
import ru.norlavia.android.app.service.EmbeddedWebFragmentWorker;
import ru.norlavia.android.app.service.LocationWorker;
import ru.norlavia.android.app.util.SysUtils;

public class App extends MultiDexApplication implements Configuration.Provider {
    public static App instance;
    /**
     * Guards instance and is the monitor that getInstance waits on and the constructor notifies.
     */
    public static final Object instanceLock = new Object();

    public final Object componentLock = new Object();
    public Tracker tracker;
    public AppComponent component;

    public App() {
        synchronized (instanceLock) {
            instance = this;
            // Wakes any thread already waiting in getInstance so it does not sit out its full
            // timeout.
            instanceLock.notifyAll();
        }
    }

    public void initialize() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        analytics.enableAutoActivityReports(this);

        // Permits every operation on the calling thread, so disk or network work on the main
        // thread is not reported by StrictMode.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Installed before the workers below are enqueued, so their Logger calls go through the
        // app logger.
        Logger.init(new SysUtils.AppLogger(this));

        // getComponent passes this tracker to AppComponentImpl, so no component may be built before
        // this assignment.
        tracker = analytics.newTracker(R.xml.app);
        tracker.enableAutoActivityTracking(true);

        EmbeddedWebFragmentWorker.checkRoute(this);
        // Sends the advertising id now (at most once per its interval) and sets up the daily send.
        BackgroundWorker.requestAdvertisingIdSend(this);
        // Picks the preferred city from the last known location while none is chosen.
        LocationWorker.requestCityDefinition(this);

        installCrashHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only an already built component is trimmed; a null one stays null rather than being
        // created just to be trimmed.
        synchronized (componentLock) {
            if (component != null) {
                component.trimCaches(level);
            }
        }
    }

    public static synchronized App getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                // Waits up to about a second for the application object to be created
                for (
                        int attempt = 0;
                        instance == null && attempt < 10;
                        attempt++
                ) {
                    try {
                        // Releases instanceLock while waiting, which lets the constructor take it
                        // and notify.
                        instanceLock.wait(100);
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag and stops waiting; the check below then
                        // throws if the instance is still missing.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (instance == null) {
                    throw new IllegalStateException("App is not created");
                }
            }
        }

        return instance;
    }

    public static App fromContext(Context context) {
        // Throws ClassCastException if the application context is not an App.
        return (App) context.getApplicationContext();
    }

    /**
     * Both this method's monitor and componentLock are held during creation, so the component is
     * built at most once.
     */
    public synchronized AppComponent getComponent() {
        if (component == null) {
            synchronized (componentLock) {
                if (component == null) {
                    component = new AppComponentImpl(this, tracker);
                }
            }
        }

        return component;
    }

    public static void installCrashHandler() {
        // Captures the handler in place at install time; exceptions the filters below do not match
        // are passed on to it, and dropped if there was none.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            // A finalizer timeout reported on the watchdog thread is logged as a warning and
            // swallowed instead of ending the process.
            if (thread != null && "FinalizerWatchdogDaemon".equals(thread.getName())
                    && exception instanceof TimeoutException) {
                SysUtils.logWarning("App", "Suppressed finalizer timeout exception", exception);
                return;
            }

            // Only a RuntimeException whose direct cause is TransactionTooLargeException matches;
            // a deeper cause falls through to the original handler.
            if (exception instanceof RuntimeException
                    && exception.getCause() instanceof TransactionTooLargeException) {
                SysUtils.logWarning("App", "Suppressed transaction to large exception", exception);
                return;
            }

            if (handler != null) {
                handler.uncaughtException(thread, exception);
            }
        });
    }

    /**
     * WorkManager initializes itself from this when no startup provider has done it before the
     * first getInstance (initialize enqueues the route check from onCreate).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
