/*
 * Lets a caller supply loader creation and result handling as two lambdas instead of a subclass:
 * onCreateLoader forwards the args to create, and onLoadFinished passes the raw result to deliver
 * without converting it.
 */
package loaders;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Loader callbacks made of two lambdas: one creates the loader, the other takes its result.
 */
public class RegionLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public interface Create {
        Loader create(Bundle args);
    }

    public interface Deliver {
        void deliver(Object result);
    }

    public final Create create;
    public final Deliver deliver;

    public RegionLoaderCallbacks(Create create, Deliver deliver) {
        this.create = create;
        this.deliver = deliver;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored, so one instance serves any id with the same factory; the
        // unchecked conversion is from the raw Loader that create returns.
        return create.create(args);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        deliver.deliver(data);
    }

    /**
     * Nothing from the result is held here, so there is nothing to drop on reset.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
