package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionError;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyForgetError;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyBleFwUpgradeError;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyInitOadError;
import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpenError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateError;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenError;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionError;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError;
import com.assaabloy.cliq.sdk.core.error.ErrorFormatter;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Turns any SDK error object into a FormattedError by testing its runtime class against each
 * supported error type. A match hands the error to that type's formatter or mapper. The tests run
 * top to bottom and the first match wins. Anything that matches none, including null because
 * instanceof is false for null, gets a fallback error. The static simpleFormat helper runs the
 * same dispatch and returns only the aggregate string.
 */
public class CliqErrorFormatter implements ErrorFormatter {
    @Override
    public FormattedError format(Object error) {
        // Key connection, forget, update, firmware, online-open and PIN errors go to the formatter
        // classes in this package. The two PD error types go to mapper classes through
        // toFormattedError instead.
        if (error instanceof BleCliqKeyConnectionError) {
            return ConnectionErrorFormatter.format((BleCliqKeyConnectionError) error);
        }
        else if (error instanceof BleCliqPdConnectionError) {
            return BlePdConnectionErrorMapper.toFormattedError((BleCliqPdConnectionError) error);
        }
        else if (error instanceof BleCliqKeyForgetError) {
            return ForgetErrorFormatter.format((BleCliqKeyForgetError) error);
        }
        else if (error instanceof BleCliqKeyUpdateError) {
            return UpdateErrorFormatter.format((BleCliqKeyUpdateError) error);
        }
        else if (error instanceof BleCliqPdUpdateError) {
            return BlePdUpdateErrorMapper.toFormattedError((BleCliqPdUpdateError) error);
        }
        else if (error instanceof BleCliqKeyInitOadError) {
            return InitOadErrorFormatter.format((BleCliqKeyInitOadError) error);
        }
        else if (error instanceof BleCliqKeyBleFwUpgradeError) {
            return FwUpgradeErrorFormatter.format((BleCliqKeyBleFwUpgradeError) error);
        }
        else if (error instanceof BleCliqKeyOnlineOpenError) {
            return OnlineOpenErrorFormatter.format((BleCliqKeyOnlineOpenError) error);
        }
        else if (error instanceof BleCliqKeyActivateError) {
            return ActivateErrorFormatter.format((BleCliqKeyActivateError) error);
        }
        else if (error instanceof BleCliqKeyDeactivateError) {
            return DeactivateErrorFormatter.format((BleCliqKeyDeactivateError) error);
        }
        else if (error instanceof BleCliqKeyChangePinError) {
            return ChangePinErrorFormatter.format((BleCliqKeyChangePinError)error);
        }
        else if (error instanceof BleCliqKeyActivateOnlineOpenError) {
            return ActivateOnlineOpenErrorFormatter.format((BleCliqKeyActivateOnlineOpenError)error);
        }
        else {
            // The fallback is a single static instance built from a builder with nothing set.
            // Every unmatched call returns that same object, which holds only the builder's
            // defaults.
            return fallbackError;
        }
    }

    /**
     * Helper method for formatting the error immediately to a {@code String}.
     * Equivalent with {@code new CliqErrorFormatter().format(e).getAggregate()}.
     * Useful for ordinary tasks such as logging as long as the specialized
     * fields in {@link FormattedError} are not needed.
     * @param error Error to format
     * @return {@code String} storing all the information about the error
     */
    public static String simpleFormat(Object error) {
        // Builds a new formatter on each call. The class has no instance fields, so this costs
        // only an allocation.
        return new CliqErrorFormatter().format(error).getAggregate();
    }

    /**
     * This error represents the very least information that can ever be returned about any error.
     */
    private static final FormattedError fallbackError = new FormattedErrorBuilder().build();
}
