package ru.norlavia.android.app.model.exception;

/**
 * The server could not be reached.
 */
public class ConnectionException extends ModelException {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
