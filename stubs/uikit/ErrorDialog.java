// Stand-in for the maker's UI kit error dialog (uikit.ErrorDialog): a plain message with an OK
// button.
package uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.norlavia.android.app.R;

public class ErrorDialog extends DialogFragment {

    public static final String TAG = ErrorDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.error_dialog_title)
                .setMessage(R.string.error_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
