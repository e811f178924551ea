/*
 * Puts an UpdateButton into one of seven fixed display states. Each method sets the icon, label,
 * enabled state, icon animation and colour in one call, so the button never keeps part of an
 * earlier state. Every state shown here disables the button and uses the same contrast colour.
 * Labels and colours are read from resources through ContextProvider, which must be ready before
 * any call.
 */
package com.assaabloy.stg.cliqconnect.main.util;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.UpdateButton;

public final class UpdateButtonUtil {

    private UpdateButtonUtil() { }

    public static void setOffline(UpdateButton updateButton) {
        // Uses the generic disconnected label; the other overload lets callers pass a different
        // string resource.
        setOffline(updateButton, R.string.generic_disconnected);
    }

    public static void setOffline(UpdateButton updateButton, int disconnectedResId) {
        updateButton.setIcon(R.drawable.ic_key_only);
        // Passes the resource ID straight to setText, whereas the other states resolve the string
        // first so they can append punctuation.
        updateButton.setText(disconnectedResId);
        updateButton.disable();
        // Stops any animation left running by the connecting, pairing or identifying state.
        updateButton.stopIconAnimator();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setAvailable(UpdateButton updateButton) {
        updateButton.setIcon(R.drawable.ic_key_only);
        updateButton.setText(getString(R.string.generic_available));
        updateButton.disable();
        updateButton.stopIconAnimator();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setConnecting(UpdateButton updateButton) {
        updateButton.setIcon(R.drawable.ic_key_only);
        // The progress states append an ellipsis and start the icon animation, which any later
        // non-progress state stops.
        updateButton.setText(getString(R.string.generic_connecting) + "…");
        updateButton.startIconAnimator();
        updateButton.disable();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setPairing(UpdateButton updateButton) {
        updateButton.setIcon(R.drawable.ic_key_only);
        updateButton.setText(getString(R.string.generic_pairing) + "…");
        updateButton.disable();
        updateButton.startIconAnimator();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setIdentifying(UpdateButton updateButton) {
        updateButton.setIcon(R.drawable.ic_key_only);
        updateButton.setText(getString(R.string.generic_identifying) + "…");
        updateButton.startIconAnimator();
        updateButton.disable();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setUpgrading(UpdateButton updateButton) {
        // Upgrading has its own icon but, unlike the other labels ending in an ellipsis, keeps the
        // icon still.
        updateButton.setIcon(R.drawable.ic_aa_key_update);
        updateButton.setText(getString(R.string.generic_upgrading) + "…");
        updateButton.disable();
        updateButton.stopIconAnimator();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    public static void setError(UpdateButton updateButton) {
        // The error state swaps in the close icon and appends an exclamation mark to the label.
        updateButton.setIcon(R.drawable.ic_close);
        updateButton.setText(getString(R.string.generic_error) + "!");
        updateButton.disable();
        updateButton.stopIconAnimator();
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    @SuppressWarnings("SameParameterValue")
    @ColorInt
    private static int getColor(int colorResourceId) {
        // Resolved against the application context rather than any activity.
        return ContextCompat.getColor(ContextProvider.getApplicationContext(), colorResourceId);
    }

    private static String getString(@StringRes int resId) {
        return ContextProvider.getString(resId);
    }
}
