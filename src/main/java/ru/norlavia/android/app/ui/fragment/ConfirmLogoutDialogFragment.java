/*
 * Asks the user to confirm logging out. A positive answer records an analytics action and then
 * ends the session; a negative answer only dismisses the dialog.
 */
package ru.norlavia.android.app.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import shared.mobile.core.app.component.AppComponent;
import shared.mobile.core.app.data.analytics.Tracker;
import shared.mobile.core.app.data.auth.SessionManager;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.App;

public class ConfirmLogoutDialogFragment extends DialogFragment {

    public final AppComponent component;
    public final SessionManager session;
    public final Tracker analytics;

    /**
     * Dependencies are fetched from the App singleton because the framework creates this fragment
     * through its no-argument constructor.
     */
    public ConfirmLogoutDialogFragment() {
        super();

        component = App.getInstance().getComponent();
        session = component.getSessionManager();
        analytics = component.getTracker();
    }

    public final void logout() {
        // The analytics action is sent before the session ends.
        analytics.sendAction(R.string.ga_action_logout);
        session.logout();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_logout)
                                         .setMessage(R.string.description_logout)
                                         .setPositiveButton(R.string.action_logout, (dialog, which) -> logout())
                                         .setNegativeButton(R.string.action_cancel, (dialog, which) -> dismiss())
                                         .create();
    }

}
