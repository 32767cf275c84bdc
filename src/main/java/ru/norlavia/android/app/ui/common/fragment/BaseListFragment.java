package ru.norlavia.android.app.ui.common.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import shared.android.app.core.component.AppComponent;
import shared.android.app.core.domain.analytics.Tracker;
import shared.android.app.core.ui.screen.ScreenUtils;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public class BaseListFragment extends ListFragment {

    @NonNull
    public final App app;

    @NonNull
    public final AppComponent component;

    @NonNull
    public final Tracker tracker;

    public BaseListFragment() {
        super();
        app = App.getInstance();
        component = app.getComponent();
        tracker = component.getTracker();

        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tracker.setProperty("fragment", getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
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
        ScreenUtils.setupListView(getListView(), true);
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (NullPointerException ex) {
            SysUtils.logExceptionWithTag(getClass().getSimpleName(), "Unable to start activity", ex);
        }
    }

}
