/*
 * Describes the two request shapes the HTTP layer offers; both return only the body text of a 2xx
 * answer.
 */
package net;

import java.io.IOException;
import java.util.Map;

/**
 * Sends one HTTP request and returns its answer. A status outside 2xx is thrown as
 * UnexpectedResponseStatusException (an IOException that keeps the status).
 */
public interface RequestExecutor {
    /**
     * Posts the form url-encoded; the query parameters are appended to the URL.
     */
    Response post(Map<String, String> form, String url, Map<String, String> headers, Map<String, String> query) throws IOException;

    /**
     * Sends a GET with the query parameters appended to the URL and the given headers added; a
     * non-2xx status throws as for post.
     */
    Response get(String url, Map<String, String> headers, Map<String, String> query) throws IOException;
}
