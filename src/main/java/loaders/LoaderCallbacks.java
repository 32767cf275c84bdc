/*
 * Adapts the untyped LoaderManager callbacks to one typed hook: the manager calls onCreateLoader,
 * and when loading ends onLoadFinished casts the data to LoaderResult and passes it to onResult.
 */
package loaders;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import results.LoaderResult;

/**
 * Callbacks for loaders that deliver a LoaderResult: subclasses create the loader and read the
 * result (or its error) in onResult.
 */
public abstract class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    @Override
    public abstract Loader onCreateLoader(int id, Bundle args);

    public abstract void onResult(LoaderResult result);

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Data that is not a LoaderResult fails here with ClassCastException.
        onResult((LoaderResult) data);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
