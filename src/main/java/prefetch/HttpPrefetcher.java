/*
 * Downloads site pages and resources with OkHttp into two caches. load does the request and
 * returns the body only for a 2xx answer of the expected content type, or null after logging;
 * prefetch keeps pages and can send a local broadcast, while loadAndForget keeps resources
 * silently. isReachable is a separate HEAD probe.
 */
package prefetch;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import cache.Cache;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.SysUtils;

public class HttpPrefetcher implements Prefetcher {
    public static final String ACTION_PREFETCHED = DeepLinks.PREFIX + ".broadcast.PREFETCHED";

    public final OkHttpClient client;
    public final Cache pages;
    public final Cache resources;
    public final LocalBroadcastManager broadcastManager;

    public HttpPrefetcher(OkHttpClient client, Cache pages, Cache resources, LocalBroadcastManager broadcastManager) {
        this.client = client;
        this.pages = pages;
        this.resources = resources;
        this.broadcastManager = broadcastManager;
    }

    @Override
    public void prefetch(String url, String referer, String name, String expect, boolean notify) {
        // A null page means nothing is cached and no broadcast is sent.
        String page = load(url, referer, name, expect);
        if (page != null) {
            pages.put(url, page);
            if (notify) {
                // The broadcast is local to the process and carries the URL and the name as
                // extras.
                broadcastManager.sendBroadcast(new Intent(ACTION_PREFETCHED)
                        .putExtra(DeepLinks.PREFIX + ".extra.URL", url)
                        .putExtra(DeepLinks.PREFIX + ".extra.NAME", name));
            }
        }
    }

    @Override
    public void loadAndForget(String url, String referer, String name, String expect) {
        String resource = load(url, referer, name, expect);
        if (resource != null) {
            resources.put(url, resource);
        }
    }

    @Override
    public boolean isReachable(String url) {
        // Any answer, including 4xx or 5xx, counts as reachable; only an exception, such as a URL
        // OkHttp cannot parse or a failed connection, gives false.
        try (Response ignored = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Null when the load fails, the status is not 2xx or the content type is not the expected one.
     */
    public final String load(String url, String referer, String name, String expect) {
        Request.Builder request = new Request.Builder().url(url);
        if (referer != null) {
            request.header("Referer", referer);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // Null when the server sent no Content-Type, which fails any non-null expect.
            MediaType type = response.body().contentType();
            // The prefix match lets parameters follow, for example expect "text/html" accepts
            // "text/html; charset=utf-8".
            if (!response.isSuccessful()
                    || (expect != null && (type == null || !type.toString().startsWith(expect)))) {
                SysUtils.logWarning("HttpPrefetcher", "Not prefetched " + name + ": " + response.code() + " " + type + " " + url, null);
                return null;
            }
            // The whole body is read into memory before the response is closed.
            return response.body().string();
        } catch (IOException | RuntimeException e) {
            SysUtils.logWarning("HttpPrefetcher", "Unable to prefetch " + name + " " + url, e);
            return null;
        }
    }
}
