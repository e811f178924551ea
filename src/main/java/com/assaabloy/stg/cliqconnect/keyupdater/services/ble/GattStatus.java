/*
 * Shared numeric-code contract for status types such as ConnectionGattStatus; Serializable.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble;

import java.io.Serializable;

public interface GattStatus extends Serializable {

  int getCode();
}
