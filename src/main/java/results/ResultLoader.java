package results;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs a source off the main thread and delivers a LoaderResult instead of throwing. Keeps the
 * last result for configuration changes and loads again when one of the given local broadcasts
 * arrives (e.g. sign-in or sign-out).
 */
public class ResultLoader<T> extends AsyncTaskLoader<LoaderResult<T>> {
    public interface Source<T> {
        T load() throws Exception;
    }

    public final Source<T> source;
    public final LocalBroadcastManager broadcasts;
    public final IntentFilter reloadOn;
    public LoaderResult<T> result;
    public BroadcastReceiver receiver;

    public ResultLoader(Context context, LocalBroadcastManager broadcasts, IntentFilter reloadOn, Source<T> source) {
        super(context);
        this.source = source;
        this.broadcasts = broadcasts;
        this.reloadOn = reloadOn;
    }

    @Override
    public LoaderResult<T> loadInBackground() {
        try {
            return LoaderResult.of(source.load());
        } catch (Exception e) {
            return LoaderResult.failure(e);
        }
    }

    @Override
    public void deliverResult(LoaderResult<T> data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (receiver == null && reloadOn != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            broadcasts.registerReceiver(receiver, reloadOn);
        }
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
        if (receiver != null) {
            broadcasts.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
