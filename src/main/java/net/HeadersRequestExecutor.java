/*
 * Sends GET and POST requests over HttpURLConnection. open builds the URL with the encoded query,
 * sets the timeouts and layers the per-request headers over the default ones; post then writes the
 * form body, and read turns the answer into a Response or throws on a non-2xx status. Each
 * connection is disconnected after its single use.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;

/**
 * RequestExecutor over HttpURLConnection that sends the same default headers (User-Agent, Accept)
 * with every request; headers given per request override them.
 */
public class HeadersRequestExecutor implements RequestExecutor {
    public final Map<String, String> defaultHeaders;
    public final int timeoutMs;

    public HeadersRequestExecutor(Map<String, String> defaultHeaders, long timeoutMs) {
        this.defaultHeaders = defaultHeaders;
        // The timeout must fit in an int, since the cast keeps only the low 32 bits of a larger
        // value.
        this.timeoutMs = (int) timeoutMs;
    }

    @Override
    public Response post(Map<String, String> form, String url, Map<String, String> headers, Map<String, String> query) throws IOException {
        HttpURLConnection connection = open(url, headers, query);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set after open applied the headers, so this Content-Type replaces any that a caller
            // passed.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written and its stream closed before read asks for the response code.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(form).getBytes("UTF-8"));
            }
            return read(connection, url);
        } finally {
            // Runs even when read throws on a bad status.
            connection.disconnect();
        }
    }

    @Override
    public Response get(String url, Map<String, String> headers, Map<String, String> query) throws IOException {
        HttpURLConnection connection = open(url, headers, query);
        try {
            return read(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    public final HttpURLConnection open(String url, Map<String, String> headers, Map<String, String> query) throws IOException {
        String params = encode(query);
        if (!params.isEmpty()) {
            // An existing query gets an ampersand, for example "path/a?b=1" with params "c=2"
            // becomes "path/a?b=1&c=2"; otherwise a question mark starts it.
            url += (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same limit applies to connecting and to each read.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        // Defaults go first so that a per-request header with the same name replaces the default.
        for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    public static Response read(HttpURLConnection connection, String url) throws IOException {
        int code = connection.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, which may be null; the
        // body then stays empty.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (in != null) {
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = stream.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                body = buffer.toString("UTF-8");
            }
        }
        // The body is read before this check so the exception message can include it.
        if (code < 200 || code >= 300) {
            throw new UnexpectedResponseStatusException(code, "HTTP " + code + " from " + url + ": " + body);
        }
        return new Response(body);
    }

    /**
     * Null-valued entries are left out.
     */
    public static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        // A null map gives an empty string, which open treats as no query; entries join in map
        // order, for example q="a b" and page=null give "q=a+b".
        StringBuilder result = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }
}
