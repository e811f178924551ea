package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.core.model.PinCode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles pair to key BLE pin activation.
 * <p/>
 * This class maintains state that is not tied to any specific key.
 */
public class BleCliqKeyActivate {

    /**
     * Process-wide flag; it is set by init and never cleared in this class.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * {@link BleCliqKeyActivateOperation} event listener.
     */
    public interface GlobalListener extends BleCliqKeyActivateOperation.Listener {

        /**
         * This callback is triggered when a key wants to activate.
         */
        void onActivationRequestReceived(
                BleCliqKeyConnection connection,
                BleCliqKeyActivate.Request request
        );

        /**
         * This callback is triggered when the provided pin was wrong. New pin required.
         */
        void onActivationWrongPin(
                BleCliqKeyConnection connection,
                BleCliqKeyActivate.Request request,
                BleCliqKeyActivateError error
        );

    }

    /**
     * Allows the client to decide how to handle the activation request.
     */
    public interface Request {

        /**
         * Starts an activation for the associated connection using the provided credentials.
         */
        BleCliqKeyActivateOperation proceed(PinCode pin);

        /**
         * Ignores this activation for the associated connection.
         */
        void ignore();

    }

    /**
     * Registers the receiver that reports activation requests to the given listener.
     */
    public static void init(Context context, GlobalListener globalListener) {
        // The flag is set before the receiver is registered, so isInitialized reports true even if
        // registration throws. Each call creates and registers another receiver; the flag does not
        // prevent repeat calls.
        initialized.set(true);
        BleCliqKeyConnectionManager connectionManager = BleCliqKeyConnectionManager.getInstance();
        new BleCliqKeyActivateMessageReceiver(
                context,
                connectionManager,
                globalListener
        ).register();
    }

    /**
     * Tells only whether init has been called at least once.
     */
    public static boolean isInitialized() {
        return initialized.get();
    }


}
