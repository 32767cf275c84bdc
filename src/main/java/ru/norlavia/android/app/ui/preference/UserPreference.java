/*
 * A settings row whose content depends on whether a user is set. setUser stores the user and calls
 * notifyChanged so the row is bound again, and onBindView switches the name, login and three
 * action buttons between the signed-out and signed-in states. Taps are forwarded to the Callback,
 * which is read at tap time, so a callback set or cleared after binding is honoured without
 * rebinding.
 */
package ru.norlavia.android.app.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import data.UserInfo;

import ru.norlavia.android.app.R;

/**
 * The user row of the settings: "log in" while no user is set; the user's name with "edit
 * profile" and "log out" once the user-info loader has delivered one.
 */
public class UserPreference extends Preference {

    public interface Callback {
        void onEditProfileClick();

        void onLoginClick();

        void onLogoutClick();
    }

    @Nullable
    public Callback callback;

    @Nullable
    public UserInfo user;

    public UserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_user);
        // The row itself takes no clicks; only its action buttons do.
        setSelectable(false);
    }

    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    public void setUser(@Nullable UserInfo user) {
        this.user = user;
        // notifyChanged makes the list bind the row again, running onBindView with the new user.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // One flag drives every view, so the login button shows exactly when edit and log out are
        // hidden.
        boolean signedIn = user != null;
        ((TextView) view.findViewById(R.id.user_name)).setText(signedIn ? user.name : getContext().getString(R.string.user_signed_out));
        ((TextView) view.findViewById(R.id.user_login)).setText(signedIn ? user.login : null);
        view.findViewById(R.id.user_login).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.user_action_login).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.user_action_edit).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.user_action_logout).setVisibility(signedIn ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind; with no callback a tap does nothing.
        view.findViewById(R.id.user_action_login).setOnClickListener(v -> {
            if (callback != null) {
                callback.onLoginClick();
            }
        });
        view.findViewById(R.id.user_action_edit).setOnClickListener(v -> {
            if (callback != null) {
                callback.onEditProfileClick();
            }
        });
        view.findViewById(R.id.user_action_logout).setOnClickListener(v -> {
            if (callback != null) {
                callback.onLogoutClick();
            }
        });
    }
}
