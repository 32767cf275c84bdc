/*
 * Decorates an InputConnection so that commitText, setComposingText, deleteSurroundingText and
 * sendKeyEvent cannot throw a RuntimeException back into the input method. Each failure goes to
 * SysUtils.logError with the call's name and is answered with false.
 */
package input;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Passes calls to the WebView's input connection, logging the runtime errors the connection
 * throws when its page goes away under the keyboard, as the WebView does for its own calls.
 */
public class WrappedInputConnection extends InputConnectionWrapper {

    public WrappedInputConnection(InputConnection target) {
        // Passing true makes the wrapper mutable, so setTarget may later swap in another
        // connection.
        super(target, true);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        try {
            return super.commitText(text, newCursorPosition);
        } catch (RuntimeException e) {
            SysUtils.logError(this, "commitText failed", e);
            // false is the InputConnection answer for a connection that is no longer valid, so the
            // keyboard treats the failure like a closed connection.
            return false;
        }
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        try {
            return super.setComposingText(text, newCursorPosition);
        } catch (RuntimeException e) {
            SysUtils.logError(this, "setComposingText failed", e);
            return false;
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        try {
            return super.deleteSurroundingText(beforeLength, afterLength);
        } catch (RuntimeException e) {
            SysUtils.logError(this, "deleteSurroundingText failed", e);
            return false;
        }
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        try {
            return super.sendKeyEvent(event);
        } catch (RuntimeException e) {
            SysUtils.logError(this, "sendKeyEvent failed", e);
            return false;
        }
    }
}
