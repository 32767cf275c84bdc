/*
 * Holds only the decoded body; the status and headers are not kept.
 */
package net;

/**
 * A completed HTTP exchange with a 2xx status: the body as text.
 */
public class Response {
    public final String body;

    public Response(String body) {
        this.body = body;
    }
}
