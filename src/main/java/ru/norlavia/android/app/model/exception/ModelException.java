package ru.norlavia.android.app.model.exception;

/**
 * Checked error of the model layer. Not a RuntimeException: callers catch it beside runtime errors.
 */
public class ModelException extends Exception {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
