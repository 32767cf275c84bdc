package ru.norlavia.android.app.model.exception;

/**
 * The server could not be reached.
 */
public class ConnectionException extends ModelException {

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
