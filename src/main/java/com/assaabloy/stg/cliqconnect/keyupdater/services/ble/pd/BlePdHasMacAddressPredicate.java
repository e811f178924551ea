package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;

import org.apache.commons.collections4.Predicate;

/**
 * Predicate that is true if a certain Mac Address is found in the object.
 */
class BlePdHasMacAddressPredicate implements Predicate<BlePd> {
    private final MacAddress macAddress;

    BlePdHasMacAddressPredicate(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public boolean evaluate(BlePd blePd) {
        return blePd != null && macAddress.equals(blePd.getMacAddress());
    }
}
