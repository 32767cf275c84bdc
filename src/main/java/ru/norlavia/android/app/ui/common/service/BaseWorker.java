/*
 * Runs background work through WorkManager: the input Data carries an action string under the
 * "ACTION" key, and the subclass does the real work in handle. Callers build the input with
 * actionBuilder, wrap it with buildRequest, and submit it with enqueueWork. WorkManager then
 * constructs the worker, which looks up the App and its component from the context, and calls
 * doWork. doWork turns a non-null Data from handle into a success that carries it, and a null into
 * a plain success. Any exception or error is logged and ends as a failure.
 */
package ru.norlavia.android.app.ui.common.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.component.AppComponent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.SysUtils;

abstract public class BaseWorker extends Worker {
	public final App app;
	public final AppComponent appComponent;

	public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);

		app = App.fromContext(context);
		appComponent = app.getComponent();
	}

	public static String getAction(Data data) {
		return data.getString("ACTION");
	}

	public static Data.Builder actionBuilder(String action) {
		return new Data.Builder().putString("ACTION", action);
	}

	public static void enqueueWork(Context context, Class<? extends BaseWorker> workerClass, Data data) {
		WorkManager.getInstance(context).enqueue(buildRequest(workerClass, data));
	}

	public static OneTimeWorkRequest buildRequest(Class<? extends BaseWorker> workerClass, Data data) {
		return new OneTimeWorkRequest.Builder(workerClass)
				.setInputData(data)
				.build();
	}

	@NonNull
	@Override
	public Result doWork() {
		try {
			Data result = handle(getInputData());

			return result != null
					? Result.success(result)
					: Result.success();

		} catch (InterruptedException e) {
			SysUtils.logError(this, "Interrupted work " + this, e);
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for code further up the stack to see.
			Thread.currentThread().interrupt();
			return Result.failure();

		} catch (Exception e) {
			SysUtils.logError(this, "Unable to handle intent " + this, e);
			return Result.failure();

		} catch (Throwable e) {
			SysUtils.logError(this, "Unable to handle intent " + this, new RuntimeException(e));
			return Result.failure();
		}
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + " " + getInputData();
	}

	/**
	 * Subclasses read the action with getAction(params). A null return still counts as success. A
	 * thrown ModelException or other exception makes doWork report failure rather than crash the
	 * worker thread.
	 */
	abstract public Data handle(Data params) throws ModelException, InterruptedException;
}
