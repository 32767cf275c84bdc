package ru.norlavia.android.app.network.http;

import java.io.IOException;

/**
 * An HTTP response whose status the caller did not expect; the status is kept for the caller.
 */
public class UnexpectedResponseStatusException extends IOException {

    public final int statusCode;

    public UnexpectedResponseStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
