package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.core.model.PinCode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@code BleCliqKeyActivateOnlineOpen} class holds functionality to activate PIN and Online Open on a BLE key.
 */
public class BleCliqKeyActivateOnlineOpen {

  /**
   * Process-wide flag. init sets it and nothing here ever resets it.
   */
  private static final AtomicBoolean initialized = new AtomicBoolean(false);

  /**
   * Initializes Activation + Online Open on BLE keys and start listening for activation requests.
   *
   * The provided {@link GlobalListener} will receive callbacks when operations start or end,
   * successfully or not.
   *
   * @param context The application {@link Context}.
   * @param globalListener The callback whenever a request arrives or an operation succeeds or fails.
   */
  public static void init(Context context, GlobalListener globalListener) {
    // The flag is set before the receiver is registered, so isInitialized reports true even if
    // registration throws. Each call registers a new receiver with the listener given in that
    // call.
    initialized.set(true);
    new ActivateOnlineOpenMessageReceiver(context, BleCliqKeyConnectionManager.getInstance(), globalListener).register();
  }

  /**
   * @return whether {@link #init(Context, GlobalListener)} has been called.
   */
  public static boolean isInitialized() {
    return initialized.get();
  }

  /**
   * An incoming request to activate and set PIN on a BLE key.
   *
   * Respond to this request by calling one of the {@code proceed} methods, or {@link #ignore()}.
   */
  public interface Request {
    /**
     * Use this method to proceed with the activating the key with the provided {@link PinCode}.
     *
     * @param pinCode The PIN code to use.
     */
    BleCliqKeyActivateOnlineOpenOperation proceed(PinCode pinCode);

    /**
     * Use this method to proceed with the activating the key with the provided {@link PinCode} and label.
     *
     * @param pinCode The PIN code to use.
     * @param label The label to use.
     */
    BleCliqKeyActivateOnlineOpenOperation proceed(PinCode pinCode, String label);

    /**
     * Ignore an activation request for a BLE key.
     *
     * Use this if you decide not do act upon the request.
     */
    void ignore();
  }

  /**
   * A global listener for BLE key activation and Online Open.
   *
   * It is configured once in the initialization of the library and receives callback for all
   * activation requests and operation outcomes for BLE keys.
   */
  public interface GlobalListener extends BleCliqKeyActivateOnlineOpenOperation.Listener {
    /**
     * Called when an activation + Online Open request is received.
     *
     * On this event, use the request to proceed or ignore.
     */
    void onActivationOnlineOpenRequestReceived(BleCliqKeyConnection connection, Request request);
    /**
     * Receives the request again together with a PIN_WRONG error holding the tries left. The
     * caller can then respond to it again with one of the proceed methods or with ignore.
     */
    void onActivationOnlineOpenWrongPin(BleCliqKeyConnection bleCliqKeyConnection, Request request, BleCliqKeyActivateOnlineOpenError error);
  }
}
