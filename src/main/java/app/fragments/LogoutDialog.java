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

/**
 * Confirms before ending the session.
 */
public class LogoutDialog extends DialogFragment {
   public final AppComponent app;
   public final AuthState session;
   public final EventTracker analytics;

   public final void logout() {
      // Tracking comes before logout, so the event is recorded while the session still exists.
      this.analytics.track(2131820758);
      this.session.logout();
   }

   /**
    * Dependencies come from the App singleton at construction, so the app component must be ready
    * before this dialog is created.
    */
   public LogoutDialog() {
      super();
      App instance = App.getInstance();

      this.app = instance.getComponent();
      this.session = this.app.getAuthState();
      this.analytics = this.app.getEventBus();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The same string resource serves as both title and confirm label. Cancel only dismisses the
      // dialog.
      AlertDialog dialog = (new AlertDialog.Builder(this.requireActivity())).setTitle(2131820578).setMessage(2131820674).setPositiveButton(2131820578, (new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            LogoutDialog.this.logout();
         }
      })).setNegativeButton(2131820571, (new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            LogoutDialog.this.dismiss();
         }
      })).create();
      return dialog;
   }
}
