package ru.norlavia.android.app.model.exception;

/**
 * The requested object does not exist.
 */
public class NotFoundException extends ModelException {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
