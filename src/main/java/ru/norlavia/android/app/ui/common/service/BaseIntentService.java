/*
 * Base for job-queued intent handlers: onHandleWork logs each intent and passes it to the
 * subclass's handleIntent. It catches and logs every failure there, so no exception leaves
 * onHandleWork.
 */
package ru.norlavia.android.app.ui.common.service;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import shared.mobile.core.app.component.AppComponent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.SysUtils;

public abstract class BaseIntentService extends MyJobIntentService {

    public static final String TAG = BaseIntentService.class.getSimpleName();

    /**
     * Both values are read once, when the service instance is constructed.
     */
    public final App application = App.getInstance();
    public final AppComponent component = application.getComponent();

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            // Lets the compiler accept the InterruptedException handler below
            if (false) {
                throw (InterruptedException) null;
            }
            SysUtils.logDebug("Handle intent " + intent);
            handleIntent(intent);
        } catch (final InterruptedException e) {
            SysUtils.logError(TAG, "Interrupt handle intent " + intent, e);
            // Restores the interrupt flag that catching the exception cleared, so later code on
            // this thread still sees it.
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            SysUtils.logError(TAG, "Unable to handle intent " + intent, e);
        } catch (final Throwable err) {
            // Errors that are not Exceptions are wrapped in an Exception before they are logged.
            SysUtils.logError(TAG, "Unable to handle intent " + intent, new Exception(err));
        }
    }

    public abstract void handleIntent(@NonNull Intent intent) throws ModelException;

}
