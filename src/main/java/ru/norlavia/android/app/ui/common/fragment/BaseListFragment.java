/*
 * List variant of the base fragment built on the AndroidX ListFragment. The constructor wires the
 * app, component and event tracker and installs an empty arguments Bundle. The fragment class name
 * is recorded on create and resume, and LoadingState is applied to the list once the view exists.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import app.component.AppComponent;

import events.EventTracker;

import screens.LoadingState;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public class BaseListFragment extends ListFragment {

    @NonNull
    public final App app;

    @NonNull
    public final AppComponent component;

    @NonNull
    public final EventTracker tracker;

    public BaseListFragment() {
        super();
        app = App.getInstance();
        component = app.getComponent();
        tracker = component.getEventTracker();

        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tracker.setProperty("fragment", getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Runs before super, while the list view still exists, so the list drops its reference to
        // the click listener.
        getListView().setOnItemClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        tracker.setProperty("fragment", getClass().getName());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoadingState.setupList(getListView());
    }

    public LoaderManager loaderManager() {
        // Loader manager from AndroidX, scoped to this fragment.
        return LoaderManager.getInstance(this);
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (NullPointerException ex) {
            SysUtils.logError(getClass().getSimpleName(), "Unable to start activity", ex);
        }
    }

}
