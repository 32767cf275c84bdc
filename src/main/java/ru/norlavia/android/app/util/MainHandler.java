/*
 * A handler bound to the main looper, so callbacks posted from any thread run on the UI thread.
 */
package ru.norlavia.android.app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler that runs its messages on the main thread, whichever thread creates it.
 */
public class MainHandler extends Handler {

    public MainHandler() {
        super(Looper.getMainLooper());
    }
}
