/*
 * Asks the user to confirm logout in an alert dialog: confirming records an analytics event and
 * then ends the session, while cancelling only dismisses. Its dependencies are fetched from the
 * application component when the fragment is constructed.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.component.AppComponent;

import auth.AuthState;

import events.EventTracker;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

public class LogoutDialog extends DialogFragment {
   public final AppComponent component;
   public final AuthState session;
   public final EventTracker analytics;

   public final void logout() {
      this.analytics.track(R.string.ga_action_logout);
      this.session.logout();
   }

   /**
    * Reads the component from the App singleton, so the application instance must exist before
    * this dialog is constructed.
    */
   public LogoutDialog() {
      super();
      this.component = App.getInstance().getComponent();
      this.session = this.component.getAuthState();
      this.analytics = this.component.getEventTracker();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // requireActivity throws when the fragment is not attached, so the dialog can only be built
      // while attached to an activity.
      return new AlertDialog.Builder(this.requireActivity()).setTitle(R.string.action_logout).setMessage(R.string.description_logout).setPositiveButton(R.string.action_logout, (new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            LogoutDialog.this.logout();
         }
      })).setNegativeButton(R.string.action_cancel, (new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            LogoutDialog.this.dismiss();
         }
      })).create();
   }
}
