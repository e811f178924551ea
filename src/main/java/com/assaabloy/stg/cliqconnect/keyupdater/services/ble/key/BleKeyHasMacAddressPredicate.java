/*
 * Commons-collections predicate that accepts a BleKeyContainer whose MAC address equals the one
 * given to the constructor.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;

import org.apache.commons.collections4.Predicate;

class BleKeyHasMacAddressPredicate implements Predicate<BleKeyContainer> {
  private final MacAddress macAddress;

  BleKeyHasMacAddressPredicate(MacAddress macAddress) {
    this.macAddress = macAddress;
  }

  @Override
  public boolean evaluate(BleKeyContainer bleKeyContainer) {
    // A null container is rejected. The stored macAddress must be non-null, because equals is
    // called on it.
    return bleKeyContainer != null && this.macAddress.equals(bleKeyContainer.getMacAddress());
  }
}
