/*
 * Runs the three-step PIN change dialog for a key: the user enters the old PIN, then a new PIN,
 * then the new PIN again to confirm. Progress between steps lives in the fragment arguments, and
 * each `resetViews` call rebuilds `oldPin` and `newPin` from them and picks the matching title.
 * Once the confirmation matches, a `BleKeyRequestStartPinChange` is posted on the event bus.
 * Result events come back through the `onEvent` subscribers: errors either close the activity or
 * restart the flow, and success can also save the new PIN for biometrics.
 */
package com.assaabloy.stg.cliqconnect.main.activation;

import android.os.Bundle;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorAuthentication;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorGeneric;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorPinDisabled;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorWrongPin;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeSuccess;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartPinChange;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinChangeFragment extends PinFragment {

    public static final String TAG = "PinChangeFragment";

    /**
     * These argument keys record which steps are done. Because `submitPin` writes the PINs into
     * the arguments bundle and `resetViews` reads them back, the bundle is the single source of
     * truth for the current step.
     */
    static final String ARG_OLD_PIN = TAG + ".ARG_OLD_PIN";
    static final String ARG_NEW_PIN = TAG + ".ARG_NEW_PIN";

    private final Logger logger = new Logger(this, TAG);
    /**
     * A null builder means that step has not been completed yet. Both builders are rebuilt from
     * the arguments on every `resetViews`, so they are never updated directly.
     */
    private PinCode.Builder oldPin;
    private PinCode.Builder newPin;

    @Override
    public void onResume() {
        // Registering here and unregistering in `onPause` means the key's result events are only
        // handled while this fragment is resumed.
        super.onResume();
        logger.debug("onResume()");
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        EventBusProvider.unregisterIfRegistered(this);
        super.onPause();
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        Bundle arguments = requireArguments();
        PinCode pinCode = (PinCode) arguments.getSerializable(ARG_OLD_PIN);

        if (pinCode == null) {
            oldPin = null;
        } else {
            int[] digits = pinCode.getDigits();
            oldPin = new PinCode.Builder().withDigits(digits);
        }

        // `pinCode` is reused to hold the new PIN, and the title choice below depends on this.
        // With the old PIN set but no new PIN, the title asks for the new PIN; with both set, it
        // asks for confirmation.
        pinCode = (PinCode) arguments.getSerializable(ARG_NEW_PIN);

        if (pinCode == null) {
            newPin = null;
        } else {
            int[] digits = pinCode.getDigits();
            newPin = new PinCode.Builder().withDigits(digits);
        }

        String text;

        if (oldPin == null) {
            text = getString(R.string.device_key_activation_pin_change_old);
        } else if (pinCode == null) {
            text = getString(R.string.device_key_activation_pin_change_new);
        } else {
            text = getString(R.string.device_key_activation_pin_change_new_confirm);
        }

        title.setText(text);
    }

    @Override
    protected void submitPin(PinCode pinCode) {
        Bundle arguments = requireArguments();
        MacAddress macAddress = getMacAddress();
        // The MAC string identifies the key in every dialog this method posts.
        String keyId = macAddress.toString();

        // Is old and new known?
        if (oldPin != null && newPin != null) {
            // Does the confirmation match the new PIN?
            if (!newPin.build().equals(pinCode)) {
                // No, mismatch
                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(keyId)
                        .withText(getString(R.string.device_key_activation_pin_change_new_incorrect))
                        .buildError());
                // Start over
                arguments.remove(ARG_NEW_PIN);
            } else {
                // Yes
                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(keyId)
                        .withText(getString(R.string.device_key_activation_pin_change_executing))
                        .buildProgress());
                // The `return` skips `resetViews`, so the keypad keeps the confirmation just
                // entered. This equals the new PIN, and it is what `getStorePinAction` saves on
                // success.
                EventBusProvider.post(new BleKeyRequestStartPinChange(macAddress, oldPin.build(), newPin.build()));

                return;
            }
        } else if (oldPin == null) {
            // First step: the entered digits become the old PIN. `resetViews` then moves the title
            // to the new-PIN step.
            arguments.putSerializable(ARG_OLD_PIN, pinCode);
        } else if (oldPin.build().equals(pinCode)) {
            // A new PIN equal to the old one is rejected. `ARG_NEW_PIN` stays unset, so after
            // `resetViews` the user is still on the new-PIN step.
            EventBusProvider.post(new DialogEventBuilder()
                    .withKeyId(keyId)
                    .withText(getString(R.string.device_key_activation_pin_change_same_as_old))
                    .buildError());
        } else {
            arguments.putSerializable(ARG_NEW_PIN, pinCode);
        }

        // This is reached on every path except a successful confirmation. It clears the keypad and
        // recomputes the title from the updated arguments.
        resetViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyPinChangeErrorAuthentication event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // An authentication failure ends the flow: the activity is closed and the key's error code
        // is shown in parentheses as subtext.
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(String.format("%s %s", getString(R.string.device_key_activation_authentication_failed), getString(R.string.device_key_update_request)))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyPinChangeErrorWrongPin event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // A wrong old PIN keeps the dialog open. The keypad shakes and clears, and the remaining
        // tries are shown, for example "2 tries left" when `getNumTriesLeft` returns 2.
        clearInvalidPin();
        int attempts = event.getNumTriesLeft();
        EventBusProvider.post(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(getString(R.string.device_key_activation_pin_invalid))
                .withSubText(getQuantityString(R.plurals.device_key_activation_pin_tries_left, attempts, attempts))
                .buildError());
        Bundle arguments = requireArguments();
        // Removing both PINs sends the flow back to the old-PIN step, because `resetViews` then
        // sees `oldPin` as null.
        arguments.remove(ARG_OLD_PIN);
        arguments.remove(ARG_NEW_PIN);

        resetViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyPinChangeErrorPinDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(getString(R.string.device_key_activation_locked))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyPinChangeErrorGeneric event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(String.format("%s %s", getString(R.string.device_key_activation_pin_change_failed), getString(R.string.device_key_update_request)))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyPinChangeSuccess event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // The stored PIN comes from the keypad's last entry, which is the matching confirmation,
        // so the new PIN is what gets saved.
        if (biometricsSettings.shouldUseBiometrics()) {
            getStorePinAction(event.getMacAddress()).performAction();
        }
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(getString(R.string.device_key_activation_pin_change_succeeded))
                .buildSuccess());
    }
}
