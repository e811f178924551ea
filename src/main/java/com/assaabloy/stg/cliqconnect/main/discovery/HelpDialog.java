/*
 * Shows a help dialog with a title, the key and PD instructions separated by a blank line, and a
 * close button that dismisses the fragment.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliqconnect.R;

public class HelpDialog extends DialogFragment {
    public static final String TAG = "HelpDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(String.format("%s%n%n%s%n",
                        getString(R.string.find_devices_key_instructions),
                        getString(R.string.find_devices_pd_instructions)))
                .setTitle(R.string.generic_instructions)
                .setPositiveButton(R.string.action_close, (dialogInterface, i) -> dismiss())
                .create();
        // Touches outside the dialog do not close it; the close button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
