/*
 * Forget-listener for a locally held key connection. On success it posts BleKeyUnpairingSucceeded
 * for the connection's MAC address. On failure it posts an error dialog with the unpairing text
 * and the formatted SDK error.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyForgetError;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;

import java.util.Locale;

class LocalBleCliqKeyConnectionForgetListener implements BleCliqKeyConnection.ForgetListener {

  private static final String TAG = "LocalBleCliqKeyConnecti";
  private final Logger logger = new Logger(this, TAG);

  @Override
  public void onForgetSuccess(BleCliqKeyConnection connection) {
    logger.info(String.format(Locale.ROOT, "onSuccess(%s)", connection));
    // Success only posts the event, and nothing is checked about the connection's pairing mode.
    EventBusProvider.post(
        new BleKeyUnpairingSucceeded(connection.getMacAddress()));
  }

  @Override
  public void onForgetFailure(BleCliqKeyConnection connection, BleCliqKeyForgetError error) {
    logger.warning(String.format(Locale.ROOT, "onFailure(%s, %s)", connection, error));
    // The formatted SDK error becomes the dialog subtext, wrapped in parentheses.
    String errorMessage = CliqErrorFormatter.simpleFormat(error);
    EventBusProvider.post(new DialogEventBuilder()
        .withKeyId(connection.getMacAddress().toString())
        .withText(ContextProvider.getString(R.string.error_key_unpairing))
        .withSubText("(" + errorMessage + ")")
        .buildError());
  }
}
