/*
 * Base for the app's fragments. The constructor copies the App singleton and services from its
 * component into final fields, so App.getInstance must already return the app whenever a subclass
 * is instantiated, including when the framework re-creates it. It always installs an empty
 * arguments Bundle, records the current fragment class with the tracker on create and resume, and
 * wraps activity launches so runtime failures are logged instead of thrown.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import shared.android.app.core.component.AppComponent;
import shared.android.app.core.domain.analytics.Tracker;
import shared.android.app.core.ui.services.AppServices;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public abstract class BaseFragment extends Fragment {

    @NonNull
    public final App app;

    @NonNull
    public final AppComponent component;

    @NonNull
    public final LocalBroadcastManager localBroadcastManager;

    @NonNull
    public final AppServices appServices;

    @NonNull
    public final Tracker tracker;

    public BaseFragment() {
        super();
        app = App.getInstance();
        component = app.getComponent();
        localBroadcastManager = component.getLocalBroadcastManager();
        appServices = component.getAppServices();
        tracker = component.getTracker();

        // Arguments can only be set before the fragment is attached, and the constructor is always
        // early enough; a later setArguments from a caller replaces this Bundle.
        setArguments(new Bundle());
    }

    public void showToast(@StringRes int stringId) {
        // When the fragment is detached getActivity would be null, so no toast is shown.
        if (isAdded()) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        }
    }

    public void notifyLoaderChanged(int id) {
        if (isAdded()) {
            // getLoader returns null for an id that was never started, so the caller must have
            // started this loader.
            getLoaderManager().getLoader(id).onContentChanged();
        }
    }

    /**
     * A live loader is restarted with the new args; a missing or reset one is initialised. Returns
     * null when the fragment is not added.
     */
    public <D> Loader<D> startLoader(final int id, final Bundle args, final LoaderManager.LoaderCallbacks<D> callback) {
        if (isAdded()) {
            final Loader<D> loader = getLoaderManager().getLoader(id);
            if (loader != null && !loader.isReset()) {
                return getLoaderManager().restartLoader(id, args, callback);
            } else {
                return getLoaderManager().initLoader(id, args, callback);
            }
        }
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super so anything logged during creation already carries this fragment's
        // name; onResume sets it again because returning to this fragment makes it current once
        // more.
        tracker.setProperty("fragment", getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        tracker.setProperty("fragment", getClass().getName());
        super.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (RuntimeException ex) {
            SysUtils.logException(this, "Unable to start activity", ex);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (RuntimeException ex) {
            SysUtils.logException(this, "Unable to start activity", ex);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        try {
            super.startActivity(intent, options);
        } catch (RuntimeException ex) {
            SysUtils.logException(this, "Unable to start activity", ex);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (RuntimeException ex) {
            SysUtils.logException(this, "Unable to start activity", ex);
        }
    }

}
