/*
 * Worker that runs page prefetch and load-and-forget jobs through the prefetcher, and checks
 * whether the API route is blocked, recording the verdict in a flag taken from the app component.
 * The check first tries the app config request and probes a fixed list of URLs only if that
 * request fails. The static helpers enqueue the check and load-and-forget actions with their
 * parameters packed into the work input.
 */
package ru.norlavia.android.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import api.ApiClient;

import common.Connectivity;
import common.Logger;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;

import prefetch.Prefetcher;

public class EmbeddedWebFragmentWorker extends BaseWorker {
	public static final Class<EmbeddedWebFragmentWorker> workerClass = EmbeddedWebFragmentWorker.class;

	public static final String[] probeUrls = {
			"https://portal.example/favicon.ico",
			"https://www.city.example/favicon.ico",
			"http://www.msftconnecttest.com/connecttest.txt"
	};

	public final ApiClient configLoader;
	public final Prefetcher webLoader;
	public final AtomicBoolean routeUnavailable;

	public EmbeddedWebFragmentWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.configLoader = appComponent.getApiClient();
		this.webLoader = appComponent.getPrefetcher();
		this.routeUnavailable = appComponent.getRouteUnavailableFlag();
	}

	@Override
	@Nullable
	public Data handle(@NonNull Data input) throws ModelException {
		String action = getAction(input);
		if (action != null) {
			switch (action) {
				case PREFETCH: {
					// NOTIFY defaults to false when the input lacks it; missing string fields
					// reach the prefetcher as null.
					webLoader.prefetch(input.getString(DATA_URL),
							input.getString(DATA_REFERER),
							input.getString(DATA_NAME),
							input.getString(DATA_EXPECT),
							input.getBoolean(DATA_NOTIFY, false));

					return null;
				}

				case LOAD_AND_FORGET: {
					webLoader.loadAndForget(input.getString(DATA_URL),
							input.getString(DATA_REFERER),
							input.getString(DATA_NAME),
							input.getString(DATA_EXPECT));

					return null;
				}

				case CHECK_ROUTE: {
					// Outcomes: offline gives false; online with a working config request gives
					// false; a config failure with at least one probe answering gives true; a
					// config failure with no probe answering gives false.
					if (!Connectivity.isConnected(app)) {
						routeUnavailable.set(false);
					} else {
						try {
							// A failed config call (ModelException or RuntimeException) leads to
							// the probes.
							configLoader.getAppConfig();
							routeUnavailable.set(false);
						} catch (RuntimeException | ModelException exception) {
							Logger.warn(workerClass, "Unable to get app config", exception);
							routeUnavailable.set(anyProbeReachable());
						}
					}

					return null;
				}
			}
		}

		// Reached for a null action and for any string that matches no case, since every case
		// returns.
		throw new IllegalArgumentException("Unknown action " + action);
	}

	public final boolean anyProbeReachable() {
		// Probes in array order and stops at the first reachable URL; if every probe is
		// unreachable it returns false.
		for (String url : probeUrls) {
			if (webLoader.isReachable(url)) {
				return true;
			}
		}

		return false;
	}

	private static final String PREFETCH = "prefetch";
	private static final String DATA_URL = "URL";
	private static final String DATA_REFERER = "REFERER";
	private static final String DATA_NAME = "NAME";
	private static final String DATA_EXPECT = "DATA";
	private static final String DATA_NOTIFY = "NOTIFY";

	private static final String LOAD_AND_FORGET = "load_and_forget";

	private static final String CHECK_ROUTE = "check_route";

	public static void checkRoute(Context context) {
		enqueueWork(context, workerClass, actionBuilder(CHECK_ROUTE).build());
	}

	public static void loadAndForget(Context context, String url, String referer, String name, String expect) {
		enqueueWork(context, workerClass, actionBuilder(LOAD_AND_FORGET)
				.putString(DATA_URL, url)
				.putString(DATA_REFERER, referer)
				.putString(DATA_NAME, name)
				.putString(DATA_EXPECT, expect)
				.build());
	}
}
