package net;

/**
 * A completed HTTP exchange with a 2xx status: the status and the body as text.
 */
public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
