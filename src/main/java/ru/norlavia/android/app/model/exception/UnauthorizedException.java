package ru.norlavia.android.app.model.exception;

/**
 * The request needs a signed-in user or the session has expired.
 */
public class UnauthorizedException extends ModelException {

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
