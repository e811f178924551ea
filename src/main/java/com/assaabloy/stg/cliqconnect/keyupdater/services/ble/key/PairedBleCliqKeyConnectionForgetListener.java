/*
 * Forget-listener for a key connection that was paired. A success asserts that the connection uses
 * a pairing mode other than NO_PAIRING, then posts BleKeyUnpairingSucceeded. A failure posts an
 * error dialog with the unpairing text and the formatted error, just as the local variant does.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyForgetError;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;

import java.util.Locale;

import org.apache.commons.lang3.Validate;

class PairedBleCliqKeyConnectionForgetListener implements BleCliqKeyConnection.ForgetListener {

  private static final String TAG = "PairedBleCliqKeyConnect";
  private final Logger logger = new Logger(this, TAG);

  @Override
  public void onForgetSuccess(BleCliqKeyConnection connection) {
    logger.info(String.format(Locale.ROOT, "onSuccess(%s)", connection));

    // Validate.isTrue throws IllegalArgumentException for a NO_PAIRING connection, so in that case
    // no unpairing-succeeded event is posted.
    Validate.isTrue(connection.getPairingMode() != BleCliqPairingMode.NO_PAIRING);

    final MacAddress macAddress = connection.getMacAddress();
    EventBusProvider.post(new BleKeyUnpairingSucceeded(macAddress));
  }

  @Override
  public void onForgetFailure(BleCliqKeyConnection connection, BleCliqKeyForgetError error) {
    logger.warning(String.format(Locale.ROOT, "onFailure(%s, %s)", connection, error));
    // The formatted SDK error becomes the dialog subtext, wrapped in parentheses, under the key's
    // MAC address as its key id.
    final String errorMessage = CliqErrorFormatter.simpleFormat(error);
    EventBusProvider.post(new DialogEventBuilder()
        .withKeyId(connection.getMacAddress().toString())
        .withText(ContextProvider.getString(R.string.error_key_unpairing))
        .withSubText("(" + errorMessage + ")")
        .buildError());
  }
}
