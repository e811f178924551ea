package com.assaabloy.stg.cliqconnect.main.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliqconnect.R;

/**
 * A base class to be extended when creating (centered) dialogs in the application.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Sole constructor.
     */
    protected BaseDialogFragment() {
        // Every instance starts with an empty Bundle, so subclasses can fill getArguments()
        // without a null check.
        setArguments(new Bundle());
    }

    /**
     * Called to inflate and initialize all the views in the dialog.
     * @return The view to show in the dialog.
     */
    protected abstract View inflateAndInitializeViews();

    /**
     * Called when the dialog should be refreshed with new content.
     */
    public abstract void refreshViews();

    /**
     * Called when the user clicks the (optional) close button.
     */
    void onClose() {
        // To be overridden by sub classes.
    }

    /**
     * Called when the user clicks the (optional) confirm button.
     */
    void onConfirm() {
        // To be overridden by sub classes.
    }

    /**
     * @return The title text for the dialog. Can return {@code null}.
     */
    public String getTitle() {
        return null;
    }

    /**
     * @return The text to show on the close button, or {@code null} if no button should be used.
     */
    public String getCloseLabel() {
        return null;
    }

    /**
     * @return The text to show on the confirm button, or {@code null} if no button should be used.
     */
    public String getConfirmLabel() {
        return null;
    }

    /**
     * @return The icon drawable for the dialog. Can return {@code null}.
     */
    public Drawable getIconDrawable() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Views are inflated before refreshViews runs, so refreshViews can assume they exist.
        View view = inflateAndInitializeViews();
        refreshViews();
        String title = getTitle();
        String closeLabel = getCloseLabel();
        String confirmLabel = getConfirmLabel();
        Drawable iconDrawable = getIconDrawable();

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setView(view);

        if (title != null) {
            builder.setTitle(title);
        }

        if (closeLabel != null) {
            // dismissAllowingStateLoss avoids an exception when the click lands after state has
            // been saved. The dialog is dismissed before the subclass callback runs.
            builder.setNegativeButton(closeLabel, (dialog, which) -> {
                dismissAllowingStateLoss();
                onClose();
            });
        }

        if (confirmLabel != null) {
            builder.setPositiveButton(confirmLabel, (dialog, which) -> {
                dismissAllowingStateLoss();
                onConfirm();
            });
        }

        if (iconDrawable != null) {
            builder.setIcon(iconDrawable);
        }

        AlertDialog dialog = builder.create();

        // Enforce that the dialog is not dismissable.
        dialog.setCanceledOnTouchOutside(false);
        // DialogFragment applies its own cancelable flag to the dialog, so this is what blocks the
        // back key. The call above only covers touches outside the dialog.
        setCancelable(false);

        return dialog;
    }

    @Override
    public final void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }
}
