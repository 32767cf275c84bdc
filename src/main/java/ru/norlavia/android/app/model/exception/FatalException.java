package ru.norlavia.android.app.model.exception;

/**
 * The request failed in a way that a retry will not mend.
 */
public class FatalException extends ModelException {

    public FatalException(Throwable cause) {
        super(cause);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
