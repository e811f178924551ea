package com.assaabloy.stg.cliqconnect.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.assaabloy.stg.cliqconnect.R;

/**
 * Base class for confirm/cancel dialogs. The answer goes to the target fragment's onActivityResult
 * as RESULT_OK or RESULT_CANCELED, with the target request code.
 */
public abstract class QuestionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(getLayoutResId(), null, false);
        // Runs before the dialog exists, so subclasses can work only on the inflated view.
        setUpContent(view);

        // Build the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        final String titleText = getTitleText();
        // If getTitleText returns null, both the title and the alert icon are left out.
        if (titleText != null) {
            builder.setTitle(titleText)
                    .setIconAttribute(android.R.attr.alertDialogIcon);
        }
        // The positive listener is null here; the real one is set in onResume, once the button
        // exists.
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(getConfirmButtonText(), null)
                .setNegativeButton(getCancelButtonText(), (dialog, id) -> {
                    onNegativeClick(new Intent());
                });
        final AlertDialog dialog = builder.create();
        // Outside taps do not dismiss the dialog. Back can still cancel it, and that path reports
        // nothing to the target.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Override positive button initially to avoid auto-dismiss on click.
        // Auto-dismiss on click is the default behaviour when configured with the Dialog.Builder.
        // It auto-dismisses regardless of what you do in the OnClickListener for the button.
        // Here you override it, but now the default does not get run which is good.
        final Button positiveButton = ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Set again on every resume. getButton returns the button only once the dialog is shown.
        positiveButton.setOnClickListener((v) -> {
            onPositiveClick(new Intent());
        });
    }

    protected abstract int getLayoutResId();

    protected abstract void setUpContent(View view);

    protected String getTitleText() {
        return getString(R.string.generic_confirm_question);
    }

    protected String getConfirmButtonText() {
        return getString(R.string.action_confirm);
    }

    protected String getCancelButtonText() {
        return getString(R.string.action_cancel);
    }

    protected void onPositiveClick(Intent data) {
        // Dismiss before delivering the result, because the target may open another dialog or
        // finish the activity.
        dismiss();
        final Fragment targetFragment = getTargetFragment();
        // Without a target fragment the answer is dropped.
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    protected void onNegativeClick(Intent data) {
        dismiss();
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
        }
    }
}
