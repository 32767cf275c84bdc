/*
 * Builds the app's settings screen from R.xml.app_preference, stored in the "app_pref" shared
 * preferences file, and wires its click actions. onCreate finds the user preference and registers
 * this fragment as its callback. onViewCreated then starts the current-user loader, whose result
 * is handed to that preference. If the loader fails with an UnauthorizedException,
 * logoutOnUnauthorized signs the user out through authState. Notification entries depend on the
 * platform version: Android O and later get a link to the system notification settings, while
 * older versions keep the in-app entries.
 */
package ru.norlavia.android.app.ui.preference;

import android.content.Intent;
import androidx.loader.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.component.AppComponent;
import app.fragments.LogoutDialog;
import auth.AuthState;
import data.UserInfo;
import results.LoaderResult;
import urls.UrlFactory;

import java.util.Objects;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.util.SysUtils;

public class AppPreferenceFragment extends PreferenceFragment implements UserPreference.Callback {

    /**
     * These fields are filled during construction from the App singleton and its component, so
     * every lifecycle callback can use them.
     */
    public final App app = App.getInstance();
    public final AppComponent component = app.getComponent();
    public final AuthState authState = component.getAuthState();
    public final UrlFactory urlFactory = component.urlFactory();

    /**
     * This is null until onCreate sets it, and the loader callback checks it before use.
     */
    @Nullable
    public UserPreference userPreference;

    public final LoaderManager.LoaderCallbacks<LoaderResult<UserInfo>> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderResult<UserInfo>>() {

        @Override
        public Loader<LoaderResult<UserInfo>> onCreateLoader(int id, Bundle args) {
            // id and args are ignored; each call asks the user store for a new user info loader.
            return component.getUserStore().createUserInfoLoader();
        }

        @Override
        public void onLoadFinished(
                Loader<LoaderResult<UserInfo>> loader, LoaderResult<UserInfo> data
        ) {
            // data.get() throws for a failed load. An UnauthorizedException forces a logout; any
            // other exception is dropped, and the preference keeps whatever user it already had.
            try {
                if (userPreference != null) {
                    userPreference.setUser(data.get());
                }
            } catch (UnauthorizedException e) {
                logoutOnUnauthorized();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult<UserInfo>> loader) {
        }
    };

    @Override
    public void onEditProfileClick() {
        startActivity(urlFactory.forUrl("https://market.example/personal/edit", null));
    }

    @Override
    public void onLoginClick() {
        startActivity(urlFactory.loginIntent());
    }

    @Override
    public void onLogoutClick() {
        try {
            // getActivity() is cast to FragmentActivity to reach the support fragment manager. A
            // RuntimeException from the cast or from show() is logged instead of escaping the
            // click handler.
            new LogoutDialog().show(((FragmentActivity) getActivity()).getSupportFragmentManager(), null);
        } catch (RuntimeException e) {
            SysUtils.logError(this, "Unable to show dialog", e);
        }
    }

    public final void logoutOnUnauthorized() {
        // Checking isSignedIn first means repeated unauthorized results cause only one toast and
        // one logout.
        if (authState.isSignedIn()) {
            // The toast needs an attached activity, but the logout below runs whether or not the
            // fragment is attached.
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.message_forced_logout, Toast.LENGTH_SHORT).show();
            }

            authState.logout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name has to be set before the preferences are inflated, so that they read and
        // persist their values in "app_pref".
        getPreferenceManager().setSharedPreferencesName("app_pref");
        addPreferencesFromResource(R.xml.app_preference);

        // requireNonNull makes a missing "user" entry fail at once, and the cast requires that
        // entry to be a UserPreference.
        userPreference = Objects.requireNonNull((UserPreference) getPreferenceManager().findPreference("user"));
        userPreference.setCallback(this);

        Objects.requireNonNull(getPreferenceManager().findPreference("oferta"))
                .setOnPreferenceClickListener(preference -> {
                    startActivity(urlFactory.forUrl("https://market.example/help/oferta", null));
                    return true;
                });

        PreferenceScreen root = getPreferenceScreen();
        // On O and later, the per-app system settings screen replaces the in-app notification
        // entries. Before O, the entry that leads there is removed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            root.removePreference(root.findPreference("notifications"));
            root.removePreference(root.findPreference("notification_silence"));

            Objects.requireNonNull(getPreferenceManager().findPreference("system_notifications_pref"))
                    .setOnPreferenceClickListener(preference -> {
                        // The system screen is opened for this app's own package.
                        Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        SysUtils.startActivitySafe(getActivity(), settingsIntent);
                        return true;
                    });
        } else {
            root.removePreference(root.findPreference("system_notifications"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View listView = view.findViewById(android.R.id.list);
        // The divider is cleared only when the view found is a ListView.
        SysUtils.ifInstanceOf(ListView.class, listView, v -> v.setDivider(null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Nested scrolling is turned on for the list only on Lollipop and later.
            ViewCompat.setNestedScrollingEnabled(listView, true);
        }

        // The user loader is an androidx loader, so it runs on the host activity's loader manager.
        LoaderManager.getInstance((FragmentActivity) getActivity()).initLoader(
                R.id.loader_current_user, null, userLoaderCallbacks
        );
    }
}
