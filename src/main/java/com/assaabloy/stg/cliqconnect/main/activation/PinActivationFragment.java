/*
 * Drives the PIN step of key activation through an event bus. submitPin posts a progress dialog
 * and a start-activation request, and the results come back as BleKeyActivation events that are
 * handled on the main thread. Each result is answered with a dialog event, and every case except a
 * wrong PIN passes that dialog to finishActivityAndPostEvent. While resumed, the fragment is
 * registered on the bus and may fetch a stored PIN through biometrics; onPause undoes both.
 * ARG_IS_FOR_ONLINE_OPEN switches the start request, the cancel request and the success dialog to
 * their online-open forms.
 */
package com.assaabloy.stg.cliqconnect.main.activation;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsCancellationSignal;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsFailedException;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsNotPossibleException;
import com.assaabloy.stg.cliqconnect.biometrics.pin.BiometricsPinManager;
import com.assaabloy.stg.cliqconnect.biometrics.pin.BiometricsPinRetrievalCallback;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorAuthentication;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorGeneric;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorPinDisabled;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorTimeOut;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorWrongPin;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationSuccess;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestCancelActivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartActivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.PinDialogCancelled;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestCancelActivationAndOnlineOpen;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestProceedWithStartActivationAndOnlineOpen;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.SerializableAction;
import com.assaabloy.stg.cliqconnect.main.settings.BiometricsSettings;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinActivationFragment extends PinFragment {

    public static final String TAG = "PinActivationFragment";

    /**
     * Both argument keys are read with a default of false, so an omitted argument means a plain
     * activation that is not for online open.
     */
    static final String ARG_IS_FOR_ONLINE_OPEN = "PinActivationFragment.ARG_IS_FOR_ONLINE_OPEN";
    static final String ARG_IS_EXTENDING = "PinActivationFragment.ARG_IS_EXTENDING";

    @Override
    protected void resetViews() {
        super.resetViews();
        Bundle args = requireArguments();
        String titleText;
        // Picks the extend title when ARG_IS_EXTENDING is set and the first-activation title
        // otherwise. This runs again after a wrong PIN.
        if (args.getBoolean(ARG_IS_EXTENDING, false)) {
            titleText = getString(R.string.device_key_activation_pin_extend_title);
        }
        else {
            titleText = getString(R.string.device_key_activation_pin_title);
        }

        title.setText(titleText);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        EventBusProvider.registerIfNotRegistered(this);

        // Posted rather than called directly, so the biometric prompt starts after onResume
        // returns. The same Runnable instance is kept so that onPause can remove it if it has not
        // run yet.
        mainHandler.post(refreshBiometricsRunnable);
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        // The pending refresh is removed first so it cannot start a prompt after the cancel below.
        // After unregistering, no bus events arrive while paused.
        mainHandler.removeCallbacks(refreshBiometricsRunnable);
        cancelBiometrics();
        EventBusProvider.unregisterIfRegistered(this);
        super.onPause();
    }

    @Override
    protected void submitPin(PinCode pinCode) {
        MacAddress macAddress = getMacAddress();
        EventBusProvider.post(new DialogEventBuilder()
                .withKeyId(macAddress.toString())
                .withText(getString(R.string.generic_activating))
                .buildProgress());
        Object event;
        // Online-open mode sends a combined activate-and-open request with the same address and
        // PIN. Otherwise a plain BLE start-activation request is sent.
        if (requireArguments().getBoolean(ARG_IS_FOR_ONLINE_OPEN, false)) {
            event = new RequestProceedWithStartActivationAndOnlineOpen(macAddress, pinCode);
        }
        else {
            event = new BleKeyRequestStartActivation(macAddress, pinCode);
        }
        EventBusProvider.post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationErrorAuthentication event) {
        logger.debug("onEvent(event=[" + event + "])");
        // The subtext shows the error code in parentheses; for example, code 7 gives "(7)". The
        // pin-disabled, time-out and generic handlers below use the same pattern.
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(joinStrings(getString(R.string.device_key_activation_authentication_failed), getString(R.string.device_key_update_request)))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationErrorWrongPin event) {
        logger.debug("onEvent(event=[" + event + "])");
        // This is the only error that does not go through finishActivityAndPostEvent. The entered
        // PIN is cleared, the tries left are shown and the views are reset for another attempt.
        clearInvalidPin();
        int numTriesLeft = event.getNumTriesLeft();
        // numTriesLeft is both the plural selector and the format argument; for example, 2 picks
        // the plural form for two and inserts 2.
        String subText = getQuantityString(R.plurals.device_key_activation_pin_tries_left, numTriesLeft, numTriesLeft);
        EventBusProvider.post(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(getString(R.string.device_key_activation_pin_invalid))
                .withSubText(subText)
                .buildError());
        resetViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationErrorPinDisabled event) {
        logger.debug("onEvent(event=[" + event + "])");
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(getString(R.string.device_key_activation_locked))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationErrorTimeOut event) {
        logger.debug("onEvent(event=[" + event + "])");
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(joinStrings(getString(R.string.notification_keys_pin_timeout), getString(R.string.device_key_update_request)))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationErrorGeneric event) {
        logger.debug("onEvent(event=[" + event + "])");
        finishActivityAndPostEvent(new DialogEventBuilder()
                .withKeyId(event.getMacAddress().toString())
                .withText(joinStrings(getString(R.string.device_key_activation_failed), getString(R.string.device_key_update_request)))
                .withSubText("(" + event.getErrorCode() + ")")
                .buildError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PinDialogCancelled event) {
        logger.debug("onEvent(event=[" + event + "])");

        // Uses the address carried by the event, not the fragment's argument, and picks the cancel
        // request that matches the mode used in submitPin.
        MacAddress macAddress = event.getMacAddress();
        Object outgoingEvent;
        if (requireArguments().getBoolean(ARG_IS_FOR_ONLINE_OPEN, false)) {
            outgoingEvent = new RequestCancelActivationAndOnlineOpen(macAddress);
        }
        else {
            outgoingEvent = new BleKeyRequestCancelActivation(macAddress);
        }

        EventBusProvider.post(outgoingEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyActivationSuccess event) {
        logger.debug("onEvent(event=[" + event + "])");

        MacAddress macAddress = event.getMacAddress();

        // Built up front because it runs either right away, when biometrics are already enabled,
        // or later through UseBiometrics if the user agrees.
        SerializableAction storePinAction = getStorePinAction(macAddress);
        DialogEventBuilder dialogEventBuilder = new DialogEventBuilder()
                .withKeyId(macAddress.toString())
                .withText(getString(R.string.device_key_activation_succeeded));
        // While the user has not decided yet, the success dialog gets a follow-up confirmation as
        // its close event. Confirming runs UseBiometrics, and closing runs DoNotUseBiometrics.
        if (biometricsSettings.shouldAskAboutBiometrics()) {
            dialogEventBuilder.withCloseEvent(new DialogEventBuilder()
                    .withText(getString(R.string.device_key_activation_pin_use_biometrics_title))
                    .withSubText(joinStrings(getString(R.string.device_key_activation_pin_use_biometrics_message_part_1),
                            getString(R.string.device_key_activation_pin_use_biometrics_message_part_2)))
                    .withCloseAction(new DoNotUseBiometrics())
                    .buildConfirmation(getString(R.string.action_confirm), new UseBiometrics(storePinAction)));
        }
        else if (biometricsSettings.shouldUseBiometrics()) {
            storePinAction.performAction();
        }

        // In online-open mode a progress dialog replaces the success dialog, so the biometrics
        // question built above is not shown. The PIN may still have been stored by the else-if
        // branch.
        if (requireArguments().getBoolean(ARG_IS_FOR_ONLINE_OPEN, false)) {
            finishActivityAndPostEvent(new DialogEventBuilder()
                    .withKeyId(macAddress.toString())
                    .withText(getString(R.string.notification_keys_online_open_started))
                    .buildProgress());
        }
        else {
            finishActivityAndPostEvent(dialogEventBuilder.buildSuccess());
        }
    }

    private void refreshBiometrics() {
        // Cancelling any earlier retrieval first keeps at most one retrieval per fragment pending.
        cancelBiometrics();
        // Biometric retrieval needs API 23 (M) or later and the user's stored opt-in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricsSettings.shouldUseBiometrics()) {
            try {
                // mainHandler::post is passed in, so any work handed to it runs on the main
                // looper. The returned signal is kept so that cancelBiometrics can stop the
                // retrieval.
                biometricsCancellationSignal = biometricsPinManager.retrievePin(getString(R.string.action_activate),
                        requireActivity(), mainHandler::post, getMacAddress().toString(), new BiometricsPinRetrievalCallback() {
                            @Override
                            public void onRetrieved(PinCode pinCode) {
                                loadPin(pinCode);
                            }

                            @Override
                            public void onError() {
                                logger.warning("BiometricsPinRetrievalCallback.onError()");
                            }
                        });
            }
            catch (BiometricsFailedException e) {
                logger.error("Unable to use biometrics.", e);
            }
            catch (BiometricsNotPossibleException e) {
                logger.error("Biometrics currently not possible.", e);
            }
        }
    }

    private void cancelBiometrics() {
        if (biometricsCancellationSignal != null) {
            biometricsCancellationSignal.cancel();
            // Cleared after cancelling, so repeated calls from onPause and refreshBiometrics do
            // nothing.
            biometricsCancellationSignal = null;
        }
    }

    /**
     * Joins two messages with one space; for example, "A" and "B" give "A B".
     */
    private static String joinStrings(String string1, String string2) {
        return String.format("%s %s", string1, string2);
    }

    /**
     * Static, so it holds no reference to the fragment while it travels inside a dialog event.
     * When run, it records the opt-in in a new BiometricsSettings and then runs the wrapped
     * store-PIN action.
     */
    private static class UseBiometrics implements SerializableAction {

        UseBiometrics(SerializableAction storePinAction) {
            this.storePinAction = storePinAction;
        }

        @Override
        public void performAction() {
            new BiometricsSettings().setShouldUseBiometrics();
            storePinAction.performAction();
        }

        private final SerializableAction storePinAction;

        /**
         * Fixed so that a serialized instance still reads back after compatible changes to the
         * class.
         */
        private static final long serialVersionUID = 1124410887244894866L;
    }

    /**
     * Runs when the biometrics question is closed without confirming, and records the opt-out in a
     * new BiometricsSettings.
     */
    private static class DoNotUseBiometrics implements SerializableAction {

        @Override
        public void performAction() {
            new BiometricsSettings().setShouldNotUseBiometrics();
        }

        private static final long serialVersionUID = 2265180016013634234L;
    }

    private final Logger logger = new Logger(this, TAG);

    private final BiometricsPinManager biometricsPinManager = BiometricsPinManager.getInstance();

    /**
     * Bound to the main looper, so posted refreshes run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stored once because each evaluation of a method reference creates a new object, and
     * removeCallbacks only removes the exact instance that was posted.
     */
    private final Runnable refreshBiometricsRunnable = this::refreshBiometrics;

    /**
     * Non-null only while a retrieval started by refreshBiometrics may still be pending.
     */
    private BiometricsCancellationSignal biometricsCancellationSignal;
}
