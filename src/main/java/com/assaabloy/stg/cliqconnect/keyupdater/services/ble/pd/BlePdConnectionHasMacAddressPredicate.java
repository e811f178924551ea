/*
 * Filters PD connections by a fixed MAC address, for use wherever a connection predicate is
 * accepted.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;

/**
 * Matches PD connections with the given MAC address; a null connection never matches.
 */
class BlePdConnectionHasMacAddressPredicate implements Predicate<BleCliqPdConnection> {
    private final MacAddress macAddress;

    BlePdConnectionHasMacAddressPredicate(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public boolean test(BleCliqPdConnection connection) {
        // Calls equals on the stored address, so the constructor must receive a non-null address;
        // a null connection returns false before any call.
        return connection != null && macAddress.equals(connection.getMacAddress());
    }
}
