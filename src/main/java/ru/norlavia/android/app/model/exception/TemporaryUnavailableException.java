package ru.norlavia.android.app.model.exception;

/**
 * The service is not available now; a later try may succeed.
 */
public class TemporaryUnavailableException extends ModelException {

    public TemporaryUnavailableException(String message) {
        super(message);
    }

    public TemporaryUnavailableException(Throwable cause) {
        super(cause);
    }

    public TemporaryUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
