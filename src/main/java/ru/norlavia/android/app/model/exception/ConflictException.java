package ru.norlavia.android.app.model.exception;

/**
 * The server reports a conflict; the request may be retried.
 */
public class ConflictException extends ModelException {

    public ConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
