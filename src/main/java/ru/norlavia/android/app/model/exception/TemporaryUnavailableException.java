package ru.norlavia.android.app.model.exception;

/**
 * The service is not available now; a later try may succeed.
 */
public class TemporaryUnavailableException extends ModelException {

    public TemporaryUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
