/*
 * Predicate that accepts a BLE key connection only when it is non-null, disconnected and in range.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.stg.android.util.function.Predicate;

class BleKeyConnectionIsDetectable implements Predicate<BleCliqKeyConnection> {
  @Override
  public boolean test(BleCliqKeyConnection connection) {
    return connection != null
        && connection.getState() == BleCliqConnectionState.DISCONNECTED
        && connection.isInRange();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The class has no fields, so any two instances are equal.
    return true;
  }

  @Override
  public int hashCode() {
    // A fixed value keeps hashCode consistent with equals, which treats all instances as equal.
    return 1711;
  }
}
