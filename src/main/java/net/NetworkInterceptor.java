/*
 * Retries a failed GET against the HTTP disk cache only: the network attempt comes first, and its
 * IOException is either answered with the cached copy or rethrown unchanged.
 */
package net;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When the network fails, a GET is answered from the HTTP disk cache if it holds the page, so
 * pages fetched earlier stay readable offline.
 */
public class NetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            // Other methods are never served from the cache.
            if (!"GET".equals(request.method())) {
                throw e;
            }
            Response cached = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
            // 504 is OkHttp's answer when FORCE_CACHE finds nothing.
            if (cached.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                cached.close();
                // The original network error is rethrown instead of the empty 504, so callers see
                // why the request failed.
                throw e;
            }
            return cached;
        }
    }
}
