/*
 * Handles web-related background jobs on one queued job id. It prefetches pages and loads them
 * without keeping the result, both through the component's WebLoader, and it checks a route. The
 * route check writes its outcome into an AtomicBoolean taken from the component, so other code
 * holding that flag sees the result. When loading the config fails, the result comes from whether
 * any of a fixed list of probe URLs is reachable.
 */
package ru.norlavia.android.app.service;

import lib.common.android.core.app.base.util.AppLog;
import lib.common.android.core.app.base.util.StreamUtils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import core.base.android.app.data.api.ApiClient;
import core.base.android.app.platform.web.WebLoader;
import core.base.android.app.util.JobIds;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseIntentService;

public class EmbeddedWebFragmentService extends BaseIntentService {

    /**
     * A raw Class used both as the enqueue target and as the tag for error logs.
     */
    public static final Class serviceClass = EmbeddedWebFragmentService.class;

    public static final int jobId = JobIds.next();

    private static final String ACTION_PREFETCH = "prefetch";
    private static final String ACTION_CHECK_ROUTE = "check_route";
    private static final String ACTION_LOAD_AND_FORGET = "load_and_forget";

    private static final String EXTRA_URL = "ru.drom.baza.android.app.extra.URL";
    private static final String EXTRA_REFERER = "ru.drom.baza.android.app.extra.REFERER";
    private static final String EXTRA_NAME = "ru.drom.baza.android.app.extra.NAME";
    private static final String EXTRA_DATA = "ru.drom.baza.android.app.extra.DATA";

    // Probed when the app config can't be loaded
    public static final String[] probeUrls = {
            "https://site.example/favicon.ico",
            "https://www.portal.example/favicon.ico",
            "http://www.msftconnecttest.com/connecttest.txt",
    };

    /**
     * These initializers read the inherited component field. Superclass initialization runs first,
     * so component must already be set by then.
     */
    public final ApiClient configLoader = component.getApiClient();
    public final WebLoader webLoader = component.getWebLoader();
    /**
     * The flag belongs to the component, not to this service, so the value set in handleIntent
     * outlives this service instance.
     */
    public final AtomicBoolean routeUnavailable = component.getRouteAvailability();

    /**
     * Queues a route check; the Intent carries only the action and no extras.
     */
    public static void checkRoute(Context context) {
		MyJobIntentService.enqueueWork(context, serviceClass, jobId, new Intent(ACTION_CHECK_ROUTE));
    }

    /**
     * All four values travel as string extras; a null argument is stored as null and read back as
     * null in handleIntent.
     */
    public static void enqueueLoadAndForget(Context context, String url, String referer, String name, String data) {
        MyJobIntentService.enqueueWork(context, serviceClass, jobId, new Intent(ACTION_LOAD_AND_FORGET, null, context, serviceClass)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_REFERER, referer)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_DATA, data));
    }

    @Override
    public void handleIntent(@NonNull Intent intent) throws ModelException {
        // A switch on a null String throws NullPointerException, so an Intent without an action is
        // dropped first.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            // The RETURN flag reads as false when the Intent does not carry it.
            case ACTION_PREFETCH:
                webLoader.prefetch(
                        intent.getStringExtra(EXTRA_URL),
                        intent.getStringExtra(EXTRA_REFERER),
                        intent.getStringExtra(EXTRA_NAME),
                        intent.getStringExtra(EXTRA_DATA),
                        intent.getBooleanExtra("ru.drom.baza.android.app.extra.RETURN", false)
                );
                break;
            case ACTION_LOAD_AND_FORGET:
                webLoader.loadAndForget(
                        intent.getStringExtra(EXTRA_URL),
                        intent.getStringExtra(EXTRA_REFERER),
                        intent.getStringExtra(EXTRA_NAME),
                        intent.getStringExtra(EXTRA_DATA)
                );
                break;

            case ACTION_CHECK_ROUTE:
                // When offline, the flag is set to false without making any network request.
                if (!StreamUtils.isOnline(application)) {
                    routeUnavailable.set(false);
                }
                else {
                    try {
                        // After a successful load the flag is set to false; a RuntimeException
                        // from loadConfig is logged, and then the flag takes the result of
                        // anyProbeReachable.
                        configLoader.loadConfig();
                        routeUnavailable.set(false);
                    } catch (RuntimeException e) {
                        AppLog.logClassError(serviceClass, "Unable to get app config", e);
                        routeUnavailable.set(anyProbeReachable());
                    }
                }
                break;
        }
    }

    /**
     * Checks the probe URLs in array order and returns at the first reachable one, returning false
     * only if none answers. Example: first unreachable, second reachable gives two checks and
     * true.
     */
    public final boolean anyProbeReachable() {
        for (String url : probeUrls) {
            if (webLoader.isReachable(url)) {
                return true;
            }
        }
        return false;
    }
}
