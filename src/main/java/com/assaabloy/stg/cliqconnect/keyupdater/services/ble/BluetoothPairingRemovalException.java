/*
 * Checked exception that can be built from either a cause or a detail message.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble;

public class BluetoothPairingRemovalException extends Exception {

  public BluetoothPairingRemovalException(Throwable cause) {
    super(cause);
  }

  public BluetoothPairingRemovalException(String detailMessage) {
    super(detailMessage);
  }

}
